/*
 * Builds sales documents from sale events. Each event is turned into a header keyed by store,
 * accounts and banquet flag, and matching events share a document. Per-product stubs collect the
 * event's split-VAT flag and local tax data, which are copied into a new document item or added
 * onto an existing one. The base class handles the generic amount handling.
 */
package resto.front.processing;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductKey;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.WithLocalTaxInfo;
import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class SalesDocumentProcessor extends AbstractSalesDocumentProcessor<SalesDocument, SalesDocumentItem, SalesDocumentHeader> {
    @Override
    @NotNull
    protected SalesDocument createNewSalesDocument(SalesDocumentHeader key) {
        // Only the date and the effective banquet flag are set here; the three null arguments are
        // left unset at creation.
        return new SalesDocument(DateUtils.toDate(key.getDateIncoming()), "", null, null, null, key.isBanquet());
    }

    @Override
    public SalesDocumentHeader getHeader(ItemSaleEvent event) {
        // The event's payment-system account replaces the processor's revenue account when it has
        // one, so such sales go to their own documents.
        Account account = event.getPaymentSystemAccount() == null ? getRevenueAccount() : event.getPaymentSystemAccount();
		ZonedDateTime dateIncoming = SessionWriteoffHelper.calculateDateIncoming(event, getDocumentType());
		return new SalesDocumentHeader(dateIncoming, event.getOrRetrieveStore(), account, getAccountTo(), event.getConception(), event.getSession().getId(), event.isOrderBanquet());
    }

    @Override
    public SalesDocumentItem createNewItem(SalesDocument document, ItemStub stub) {
        // Local tax is copied on creation but added on update, so repeated events for the same
        // item add up their tax rather than replacing it.
        final SalesDocumentItem item = super.createNewItem(document, stub);
        item.setSplitVat(stub.isSplitVat());
        // The trailing false is passed the same way in all three tax-transfer calls.
        WithLocalTaxInfo.copySecondToFirst(item, stub, false);
        return item;
    }

    @Override
    public void updateItem(SalesDocumentItem item, ItemStub stub) {
        super.updateItem(item, stub);
        // The split-VAT flag is overwritten each time, so the last merged stub sets the item's
        // value.
        item.setSplitVat(stub.isSplitVat());
        WithLocalTaxInfo.addSecondToFirst(item, stub, false);
    }

    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull ItemSaleEvent event) {
        super.updateItemStub(productKey, stub, event);
        // The stub takes the event's split-VAT flag and adds the event's local tax, building up
        // totals before createNewItem or updateItem uses them.
        stub.setSplitVat(event.isSplitVat());
        WithLocalTaxInfo.addSecondToFirst(stub, event, false);
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.SALES_DOCUMENT;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }

    @Override
    public boolean isLocalTaxSupported() {
        return true;
    }
}
