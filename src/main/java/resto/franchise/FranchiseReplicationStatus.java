/*
 * State of a franchise replication task.
 */
package resto.franchise;

public enum FranchiseReplicationStatus {
    SENDING_TO_TARGET,
    ERROR
}
