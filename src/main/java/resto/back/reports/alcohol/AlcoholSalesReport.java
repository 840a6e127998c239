/*
 * Holds the parameters and result rows of an alcohol sales report: a date range, a set of stores
 * with their ids, an optional set of sale document ids and the list of report items. The public
 * constructor sets the range and stores and derives storeIds from them, while saleDocumentIds
 * stays null and items starts empty until setters or callers fill them.
 */
package resto.back.reports.alcohol;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Entity;
import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * Отчет "Реализация алкоголя". Контейнер.
 */
@DataClass
public class AlcoholSalesReport {
    /**
     * Дата с
     */
    @NotNull
    private Date dateFrom;
    /**
     * Дата по
     */
    @NotNull
    private Date dateTo;
    /**
     * Торговые точки
     */
    @NotNull
    private Set<Store> stores;
    /**
     * Идентификаторы торговых точек
     */
    @NotNull
    private Set<Guid> storeIds;

    /**
     * Идентификаторы документов продажи
     */
    @Nullable
    private Set<Guid> saleDocumentIds;

    /**
     * Записи отчета
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private List<AlcoholSalesReportItem> items;


    /**
     * Even on the argument-free path items starts as an empty Guava ArrayList, so a fresh instance
     * returns a list from getItems rather than null.
     */
    @ConstructorWithoutArgs
    protected AlcoholSalesReport() {
        items = Lists.newArrayList();
    }

    public AlcoholSalesReport(
            @NotNull Date dateFrom, @NotNull Date dateTo,
            @NotNull Set<Store> stores) {
        items = Lists.newArrayList();
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
        this.stores = stores;
        // Maps each store to its id with Entity::getId into a set, so stores sharing an id give
        // one entry; storeIds is derived only here, and the setters replace stores and storeIds
        // independently, so they stay matched only when a caller updates both.
        this.storeIds = stores.stream().map(Entity::getId).collect(Collectors.toSet());
    }

    public @NotNull Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(@NotNull Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    public @NotNull Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@NotNull Date dateTo) {
        this.dateTo = DateUtils.copyDate(dateTo);
    }

    public @NotNull Set<Store> getStores() {
        return stores;
    }

    public void setStores(@NotNull Set<Store> stores) {
        this.stores = stores;
    }

    public @NotNull Set<Guid> getStoreIds() {
        return storeIds;
    }

    public void setStoreIds(@NotNull Set<Guid> storeIds) {
        this.storeIds = storeIds;
    }

    /**
     * Null until set, since neither constructor assigns it.
     */
    public @Nullable Set<Guid> getSaleDocumentIds() {
        return saleDocumentIds;
    }

    public void setSaleDocumentIds(@Nullable Set<Guid> saleDocumentIds) {
        this.saleDocumentIds = saleDocumentIds;
    }

    public @NotNull List<AlcoholSalesReportItem> getItems() {
        return items;
    }

    public void setItems( @NotNull List<AlcoholSalesReportItem> items) {
        this.items = items;
    }
}
