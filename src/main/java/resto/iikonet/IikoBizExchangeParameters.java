/*
 * Parameters of one exchange with the cloud service; forceReload sends all the data again instead
 * of the changes since the last exchange.
 */
package resto.iikonet;

public class IikoBizExchangeParameters {
    private final boolean forceReload;

    public IikoBizExchangeParameters(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public boolean isForceReload() {
        return forceReload;
    }
}
