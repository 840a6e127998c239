/*
 * Turns incoming invoices into list records and marks each record whose invoice deviates from the
 * supplier's price list or the independent price list in force on its incoming date. All price
 * list lookups run first in a single callTransacted call, which pairs every invoice with its two
 * lists. Records are then built outside that transaction from the stored pairs. Each record copies
 * the invoice, due date, manual payment date and the order and delivery flags.
 */
package resto.back.documents;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.DefaultDocumentRecordBuilder;
import resto.back.store.IncomingInvoice;
import resto.back.store.pricelist.IncomingInvoicePricesValidationInfo;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.Pair;

public class IncomingInvoiceDocumentRecordBuilder extends DefaultDocumentRecordBuilder<IncomingInvoice, IncomingInvoiceListRecord> {

    @Override
    public @NotNull
    List<IncomingInvoiceListRecord> build(@NotNull final List<IncomingInvoice> documents, IntervalCriteria<Date> dateCriteria) {
        final List<IncomingInvoiceListRecord> records = Lists.newArrayListWithCapacity(documents.size());

        final Map<IncomingInvoice, Pair<SupplierPriceList, IndependentPriceList>> supplierPriceListMap =
                RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
                    final Map<IncomingInvoice, Pair<SupplierPriceList, IndependentPriceList>> result = Maps.newHashMap();

                    for (IncomingInvoice incomingInvoice : documents) {
                        final User supplier = incomingInvoice.getSupplier();
                        // An invoice without a supplier gets a null supplier price list, which is
                        // passed to validateInvoiceByPriceList unchanged.
                        final SupplierPriceList supplierPriceList = supplier == null ? null :
                                RestoServiceLocator.get(SupplierPriceListTable.class).getByDate(supplier, incomingInvoice.getDateIncoming());
                        // The independent list is looked up with IndependentPriceList.KEY_EMPTY
                        // for every invoice, so only the incoming date changes which list is
                        // found.
                        final IndependentPriceList independentPriceList = RestoServiceLocator.get(IndependentPriceListTable.class)
                                .getByDate(IndependentPriceList.KEY_EMPTY, incomingInvoice.getDateIncoming());

                        result.put(incomingInvoice, Pair.create(supplierPriceList, independentPriceList));
                    }
                    return result;
                });

        // Records follow the HashMap's iteration order, not the order of the input list. The same
        // invoice given twice yields only one record.
        for (final Map.Entry<IncomingInvoice, Pair<SupplierPriceList, IndependentPriceList>> entry : supplierPriceListMap.entrySet()) {
            final IncomingInvoice document = entry.getKey();

            final IncomingInvoiceListRecord listRecord = document.createRecord();

            final IncomingInvoicePricesValidationInfo validationInfo =
                    document.validateInvoiceByPriceList(entry.getValue().getFirst(), entry.getValue().getSecond(), true, false);
            // Any error in the price validation sets hasPriceDeviations, but the record is still
            // built and added.
            listRecord.setHasPriceDeviations(validationInfo.isError());
            listRecord.setInvoice(document.getInvoice());
            listRecord.setDueDate(document.getDueDate());
            listRecord.setPaymentDate(document.getManualPaymentDate());
            listRecord.setMatchesToTheOrder(document.isMatchesToTheOrder());
            listRecord.setDeliveryOnTime(document.isDeliveryOnTime());

            records.add(listRecord);
        }

        return records;
    }
}
