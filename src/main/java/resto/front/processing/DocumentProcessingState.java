/*
 * The document processing of one import batch: the session write-off processing of sales events
 * and the processing of stock write-off events, each created on first use.
 */
package resto.front.processing;

public class DocumentProcessingState {

    private SessionWriteoffProcessing sessionWriteoff;
    private ProductStockWriteoffProcessing productStockWriteoff;

    public SessionWriteoffProcessing sessionWriteoff() {
        if (sessionWriteoff == null) {
            sessionWriteoff = new SessionWriteoffProcessing();
        }
        return sessionWriteoff;
    }

    public ProductStockWriteoffProcessing productStockWriteoff() {
        if (productStockWriteoff == null) {
            productStockWriteoff = new ProductStockWriteoffProcessing();
        }
        return productStockWriteoff;
    }
}
