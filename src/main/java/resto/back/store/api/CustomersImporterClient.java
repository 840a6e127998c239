/*
 * Client that exchanges the customer base with the loyalty cloud on demand.
 */
package resto.back.store.api;

public interface CustomersImporterClient {

    /** Runs one exchange; invalid customers are left out when filterInvalid is set. */
    CustomerImporterResult doExchange(boolean filterInvalid);
}
