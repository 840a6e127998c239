/*
 * What a CRM processor does with an entity wrapper: save or update it, delete it, or leave it
 * as it is.
 */
package resto.crm.counteragents.processor;

import resto.db.DataClass;

@DataClass
public enum CrmModificationType {
    SAVE_OR_UPDATE,
    DELETE,
    IGNORE
}
