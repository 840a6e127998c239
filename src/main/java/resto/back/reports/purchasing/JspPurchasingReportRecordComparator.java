/*
 * Orders purchasing report rows by building a fixed list of eleven key values for each record and
 * comparing the two lists position by position. The first unequal pair decides, and fully equal
 * lists give zero.
 */
package resto.back.reports.purchasing;

import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.List;

import resto.utils.Pair;
import resto.utils.PairedList;
import resto.utils.collect.ComparatorUtil;

/**
 * Компаратор для сравнения между собой строк отчёта закупок.
 * Сравниваем по наименованию товара, дате, номеру документа, наименованию поставщика
 * и товара поставщика, затем по ИД документа, цене, ИД и ИД фасовки.
 */
public class JspPurchasingReportRecordComparator implements Comparator<PurchasingReportRecord> {

    /**
     * The list order is the sort priority, from product name first to container id last. A missing
     * supplier product is replaced by an empty name and by the product's own id.
     */
    private static List<Comparable<?>> fieldsToCompare(PurchasingReportRecord record) {
        return ImmutableList.<Comparable<?>>of(
                record.getProduct().getName(),
                record.getDate(),
                record.getDocumentNumber(),
                record.getSupplier().getName(),
                (record.getSupplierProduct() != null) ? record.getSupplierProduct().getName() : "",
                record.getDocumentId(),
                record.getPrice(),
                record.getSupplier().getId(),
                record.getProduct().getId(),
                (record.getSupplierProduct() != null) ? record.getSupplierProduct().getId() : record.getProduct().getId(),
                (record.getContainerId() != null)? record.getContainerId() : ""
        );
    }

    @Override
    public int compare(PurchasingReportRecord record1, PurchasingReportRecord record2) {
        PairedList<Comparable<?>, Comparable<?>> orderingList = new PairedList<Comparable<?>, Comparable<?>>(fieldsToCompare(record1), fieldsToCompare(record2));
        for (Pair<Comparable<?>,Comparable<?>> pair: orderingList) {
            // Every position goes through the same ComparatorUtil.naturalNullsFirst comparator, so
            // all keys follow one null-handling rule.
            int cmp = ComparatorUtil.naturalNullsFirst().compare(pair.getFirst(), pair.getSecond());
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }
}
