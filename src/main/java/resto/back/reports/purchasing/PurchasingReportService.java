/*
 * Builds the purchasing report. It reads incoming invoices in a date range, keeps the items of
 * processed invoices that have a supplier, and groups those items by invoice, product, supplier
 * product, supplier and prices. Each group becomes one PurchasingReportRecord that sums its items.
 * When a group is first created, its price is compared with the cost price from the supplier price
 * list, or from the independent price list when that gives nothing, to get absolute and percentage
 * deviations. The remote entry point only wraps the supplier and store sets into a filter and
 * leaves the result unsorted.
 */
package resto.back.reports.purchasing;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentsDao;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.pricelist.AbstractIncomingPriceListItem;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.DecimalUtils;

@RemoteService(name = "purchasingReport")
public class PurchasingReportService {
    /**
     * Remote entry point that passes the sets to BackOfficePurchasingReportFilter and gives no
     * comparator, so the records come back in HashMap order.
     */
    @Op
    @NotTransacted
    public static Collection<PurchasingReportRecord> buildReport(@NotNull @Arg("dateFrom") final Date dateFrom,
                                                       @NotNull @Arg("dateTo") final Date dateTo,
                                                       @Nullable @Arg("suppliers") final Set<User> suppliers,
                                                       @Nullable @Arg("stores") final Set<Store> stores) {
        return buildReport(dateFrom, dateTo, new BackOfficePurchasingReportFilter(suppliers, stores), null);
    }

    public static List<PurchasingReportRecord> buildReport(@NotNull final Date dateFrom, @NotNull final Date dateTo,
                                           @Nullable final Predicate<IncomingInvoiceItem> filter,
                                           @Nullable final Comparator<PurchasingReportRecord> recordComparator) {
        // The reads, the aggregation and the price-list lookups made by createRecord all run
        // inside this one session.
        return HibernateSession.exec(() -> {
            final DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);

            // Полученные данные.
            final HashMap<InvoiceItemKey, PurchasingReportRecord> recordsMap = Maps.newHashMap();

           // 1) Читаем информацию о накладных.
            final IntervalCriteria<Date> dateCriteria = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
            // The criteria include dateFrom. Status and supplier are not checked by this query;
            // step 2 checks them.
            final Collection<IncomingInvoice> documents = dao.getDocumentsReadOnly(IncomingInvoice.class, dateCriteria);

            // 2) Читаем позиции из накладных и агрегируем - суммируем закупки.
            RestoServiceLocator.get(EntityManager.class).runTransacted(() ->
                documents.stream()
                        .filter(invoice -> (invoice.getStatus() == DocumentStatus.PROCESSED) && (invoice.getSupplier() != null))
                        .flatMap(invoice -> invoice.getItems().stream())
                        .filter(item -> filter == null || filter.apply(item))
                        .forEach(item -> {
                            // Only items of PROCESSED invoices that have a supplier get this far,
                            // which lets the key constructor require a supplier. A null filter
                            // lets every item through.
                            final InvoiceItemKey key = new InvoiceItemKey(item);
                            // computeIfAbsent calls createRecord, with its price-list lookups,
                            // once per distinct key; each later item with an equal key is only
                            // added to that record. Example: two lines of one invoice for the same
                            // product and supplier product, both priced 50, make one record, while
                            // lines priced 50 and 55 make two.
                            recordsMap.computeIfAbsent(key, PurchasingReportService::createRecord).add(item);
                        })
            );

            // Copied into a list so it can be sorted; without a comparator it has no defined
            // order.
            final List<PurchasingReportRecord> records = Lists.newArrayList(recordsMap.values());
            if (recordComparator != null)
                records.sort(recordComparator);

            return records;
        });
    }

    /**
     * Creates the record for a new key. If a price list holds a cost price for the key's date and
     * container, it also sets the supplier price and the deviations; otherwise those fields are
     * left unset.
     */
    private static PurchasingReportRecord createRecord(InvoiceItemKey key) {
        final PurchasingReportRecord result = new PurchasingReportRecord(key.product, key.supplier, key.store, key.price,
                key.priceWithoutVat, key.supplierProduct, key.date, key.documentNumber, key.documentId, key.containerId);

        AbstractIncomingPriceListItem priceListItem = null;
        // The supplier price list is looked up by the supplier's product, so it is only tried when
        // the item has one.
        if (key.supplierProduct != null) {
            priceListItem = RestoServiceLocator.get(SupplierPriceListTable.class).getItemByDate(key.date,
                    key.supplierProduct, key.containerId, key.supplier);
        }
        // Uses the independent price list, looked up by the item's product, when there is no
        // supplier product or the supplier list had no entry.
        if (priceListItem == null) {
            priceListItem = RestoServiceLocator.get(IndependentPriceListTable.class).getItemByDate(key.date,
                    key.product, key.containerId);
        }
        if (priceListItem != null) {
            final BigDecimal priceFromPriceList = priceListItem.getCostPrice();
            // Deviation is the invoice price minus the list cost price. For example, 110 - 100 =
            // 10, which is 10%.
            final BigDecimal deviation = key.price.subtract(priceFromPriceList);
            final BigDecimal deviationPercent = computeDeviationPercent(priceFromPriceList, deviation);
            result.setSupplierPrice(priceFromPriceList);
            result.setDeviation(deviation);
            result.setDeviationPercent(deviationPercent);
            // The price without VAT is compared with the same list cost price. For example, 95 -
            // 100 = -5, which is -5%.
            final BigDecimal deviationWithoutVat = key.priceWithoutVat.subtract(priceFromPriceList);
            final BigDecimal deviationPercentWithoutVat = computeDeviationPercent(priceFromPriceList, deviationWithoutVat);
            result.setDeviationWithoutVat(deviationWithoutVat);
            result.setDeviationPercentWithoutVat(deviationPercentWithoutVat);
        }
        return result;
    }

    /**
     * Gives part as a whole-number percentage of source, rounded half up: 1 of 3 gives 33, and 2
     * of 3 (66.67) gives 67. It returns null when source equals zero, since divide would otherwise
     * throw ArithmeticException.
     */
    @Nullable
    private static BigDecimal computeDeviationPercent(BigDecimal source, BigDecimal part) {
        return DecimalUtils.areEqual(source, BigDecimal.ZERO) ? null
                : part.multiply(BigDecimal.valueOf(100)).divide(source, 0, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Grouping key built from one invoice item. Store and containerId are stored but are left out
     * of equals and hashCode. Items that differ only in those two fields therefore share one
     * record, which keeps the store and container of the first item.
     */
    private static class InvoiceItemKey {
        @NotNull
        private final Guid documentId;
        @NotNull
        private final Date date;
        @NotNull
        private final Product product;
        @Nullable
        private final Product supplierProduct;
        @NotNull
        private final String documentNumber;
        @NotNull
        private final User supplier;
        @NotNull
        private final BigDecimal price;
        @NotNull
        private final BigDecimal priceWithoutVat;
        @Nullable
        private final Store store;
        @NotNull
        private final Guid containerId;

        public InvoiceItemKey(IncomingInvoiceItem item) {
            final IncomingInvoice invoice = item.getInvoice();
            this.documentId = invoice.getId();
            this.date = invoice.getDateIncoming();
            this.product = item.getProduct();
            this.supplierProduct = item.getSupplierProduct();
            this.documentNumber = invoice.getDocumentNumber();
            // Throws a NullPointerException with this message if an invoice without a supplier was
            // not filtered out earlier.
            this.supplier = Objects.requireNonNull(invoice.getSupplier(), "Invoices with null supplier must be filtered out");
            this.price = item.getPrice();
            this.priceWithoutVat = DecimalUtils.guardNulls(item.getPriceWithoutNds());
            this.store = item.getStore();
            // A missing container becomes Guid.EMPTY, so the price-list lookups always receive a
            // non-null id.
            this.containerId = item.getContainerId() == null ? Guid.EMPTY : item.getContainerId();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InvoiceItemKey that = (InvoiceItemKey) o;

            if (!date.equals(that.date)) return false;
            if (!documentId.equals(that.documentId)) return false;
            if (!documentNumber.equals(that.documentNumber)) return false;
            if (price.compareTo(that.price) != 0) return false;
            if (priceWithoutVat.compareTo(that.priceWithoutVat) != 0) return false;
            if (!product.equals(that.product)) return false;
            if (!supplier.equals(that.supplier)) return false;
            // supplierProduct may be null; two keys that both lack one are equal in this field.
            if (supplierProduct != null ? !supplierProduct.equals(that.supplierProduct) : that.supplierProduct != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = documentId.hashCode();
            result = 31 * result + date.hashCode();
            result = 31 * result + product.hashCode();
            result = 31 * result + (supplierProduct != null ? supplierProduct.hashCode() : 0);
            result = 31 * result + documentNumber.hashCode();
            result = 31 * result + supplier.hashCode();
            result = 31 * result + price.stripTrailingZeros().hashCode();
            result = 31 * result + priceWithoutVat.stripTrailingZeros().hashCode();
            return result;
        }
    }
}
