/*
 * Outcome of registering (or unregistering) a restaurant server node with the chain server.
 */
package resto.replication.backoffice;

import resto.db.DataClass;

@DataClass
public enum SlaveRegistrationStatus {
    SUCCESS,
    SUCCESS_ALREADY_REGISTERED,
    ERROR,
    ERROR_NODE_NOT_REGISTERED,
    ERROR_DEPARTMENT_NOT_FOUND,
    ERROR_CANT_REREGISTER_NODE,
    ERROR_CANT_REREGISTER_DEPARTMENT
}
