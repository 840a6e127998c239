/*
 * Stores the settings for processing incoming invoices from item sale events: the supplier, the
 * target store and the useSalePrice flag, each with a getter and setter. updateItemStub copies
 * product data from a ProductKey into an ItemStub. The other overrides shown do no work here.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.ProductKey;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;

@DataClass
public class IncomingInvoiceProcessor extends AbstractDocumentProcessor<IncomingInvoiceHeader, ItemSaleEvent, IncomingInvoiceItem, IncomingInvoice> {

    @DefaultNull
    private @NotNull User supplier;

    @DefaultNull
    private @NotNull Store storeTo;

    /**
     * Defaults to true; within this class it is only read by isUseSalePrice.
     */
    private boolean useSalePrice = true;

    /**
     * Protected and takes no arguments, so objects are built empty and then filled through the
     * setters.
     */
    protected IncomingInvoiceProcessor() {
        supplier = null;
        storeTo = null;
    }

    @Override
    protected @NotNull IncomingInvoice createNewDocumentSpecific(IncomingInvoiceHeader header) {
        return null;
    }

    @Override
    public DocumentType getDocumentType() {
        return null;
    }

    @Override
    public IncomingInvoiceHeader getHeader(ItemSaleEvent event) {
        return null;
    }

    @Override
    public IncomingInvoiceItem createNewItem(IncomingInvoice doc, ItemStub stub) {
        return null;
    }

    @Override
    public void updateItemStub(@NotNull ProductKey key, @NotNull ItemStub stub, @NotNull ItemSaleEvent orderItem) {
        // Fills the stub only from the key: product, size, amount factor and VAT percent. The
        // orderItem argument is never read.
        stub.setProduct(key.getProduct());
        stub.setProductSize(key.getProductSize());
        stub.setAmountFactor(key.getAmountFactor());
        // Passes this processor along with the key's VAT percent.
        stub.setNdsPercentIfSupported(key.getNdsPercent(), this);
    }

    @Override
    public void updateItem(IncomingInvoiceItem item, ItemStub stub) {

    }

    /**
     * The answer is fixed and does not depend on supplier, store or useSalePrice.
     */
    @Override
    public boolean isNdsSupported() {
        return true; //Для приходных накладных ндс поддерживается
    }

    public @NotNull User getSupplier() {
        return supplier;
    }

    public void setSupplier(@NotNull final User supplier) {
        this.supplier = supplier;
    }

    public @NotNull Store getStoreTo() {
        return storeTo;
    }

    public void setStoreTo(@NotNull Store storeTo) {
        this.storeTo = storeTo;
    }

    public boolean isUseSalePrice() {
        return useSalePrice;
    }

    public void setUseSalePrice(boolean useSalePrice) {
        this.useSalePrice = useSalePrice;
    }
}
