/*
 * Kind of this server as the replication API reports it: a chain office, a restaurant server
 * replicating with a chain, or a standalone restaurant server.
 */
package resto.api.v1.replication.dto;

public enum ServerType {
    CHAIN,
    REPLICATED_RMS,
    STANDALONE_RMS
}
