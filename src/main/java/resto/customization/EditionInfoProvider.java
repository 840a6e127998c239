/*
 * What the code needs to know about the running edition, as a service.
 */
package resto.customization;

public interface EditionInfoProvider {

    boolean isCurrentEditionChain();

    /**
     * Whether this is a restaurant server that replicates with a chain server.
     */
    boolean isReplicatingRms();
}
