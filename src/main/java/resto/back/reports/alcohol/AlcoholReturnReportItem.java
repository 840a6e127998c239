/*
 * Holds one row of the alcohol return report. It has seven final key fields identifying a return
 * and a transaction-detail list that only grows through addTransactionInfoItem. equals and
 * hashCode cover only the key fields, so the hash stays the same as transactions are appended.
 * AlcoholReturnReportBuilder uses this type both as the key from getKey and as the report item.
 */
package resto.back.reports.alcohol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.back.store.alcohol.AlcoholClass;
import resto.db.DataClass;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class AlcoholReturnReportItem {

    @NotNull
    private final AlcoholClass alcoholClass;

    @Nullable
    private final User producer;

    @NotNull
    private final User supplier;

    @javax.validation.constraints.NotNull
    @NotNull
    private final Date returnDate;

    @Nullable
    private final String transportInvoiceNumber;

    @Nullable
    private final String customsDeclarationNumber;

    @NotNull
    private final Store store;

    /**
     * Set to a new ArrayList by the constructor. With no setter, the list is never replaced, only
     * appended to.
     */
    @NotNull
    private Collection<AlcoholTransactionInfoItem> transactionInfoItems;

    public AlcoholReturnReportItem() {
        this(null, null, null, null, null, null, null);
    }

    /**
     * No argument is checked against its annotation. returnDate is passed through
     * DateUtils.copyDate rather than stored as given.
     */
    public AlcoholReturnReportItem(
            @NotNull AlcoholClass alcoholClass,
            @Nullable User producer, @NotNull User supplier,
            @NotNull Date returnDate,
            @NotNull Store store,
            @Nullable String transportInvoiceNumber,
            @Nullable String customsDeclarationNumber) {
        this.transactionInfoItems = new ArrayList<>();
        this.alcoholClass = alcoholClass;
        this.producer = producer;
        this.supplier = supplier;
        this.returnDate = DateUtils.copyDate(returnDate);
        this.store = store;
        this.transportInvoiceNumber = transportInvoiceNumber;
        this.customsDeclarationNumber = customsDeclarationNumber;
    }

    @NotNull
    public AlcoholClass getAlcoholClass() {
        return alcoholClass;
    }

    @Nullable
    public User getProducer() {
        return producer;
    }

    @NotNull
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public Date getReturnDate() {
        return returnDate;
    }

    @Nullable
    public String getTransportInvoiceNumber() {
        return transportInvoiceNumber;
    }

    @Nullable
    public String getCustomsDeclarationNumber() {
        return customsDeclarationNumber;
    }

    @NotNull
    public Store getStore() {
        return store;
    }

    /**
     * Returns the live list, so anything added through it shows up in the item.
     */
    @NotNull
    public Collection<AlcoholTransactionInfoItem> getTransactionInfoItems() {
        return transactionInfoItems;
    }

    public void addTransactionInfoItem(@NotNull AlcoholTransactionInfoItem item) {
        transactionInfoItems.add(item);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlcoholReturnReportItem that = (AlcoholReturnReportItem) o;
        return alcoholClass.equals(that.alcoholClass) &&
                Objects.equals(producer, that.producer) &&
                supplier.equals(that.supplier) &&
                DateUtils.areEqual(returnDate, that.returnDate) &&
                Objects.equals(transportInvoiceNumber, that.transportInvoiceNumber) &&
                Objects.equals(customsDeclarationNumber, that.customsDeclarationNumber) &&
                store.equals(that.store);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alcoholClass, producer, supplier, returnDate, transportInvoiceNumber, customsDeclarationNumber, store);
    }
}
