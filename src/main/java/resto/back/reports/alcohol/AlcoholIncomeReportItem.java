/*
 * Holds one row of the alcohol income report. The row has seven final key fields (alcohol class,
 * producer, supplier, date, two document numbers and store) and a mutable list of transaction
 * details. equals and hashCode use only the key fields, so an item's hash stays the same while
 * transactions are added to it. The copy constructor gives a new item with the same key and its
 * own empty transaction list.
 */
package resto.back.reports.alcohol;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.back.store.alcohol.AlcoholClass;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class AlcoholIncomeReportItem {
    private final AlcoholClass alcoholClass;
    private final User producer;
    private final User supplier;
    private final Date date;
    private final String transportInvoiceNumber;
    private final String customsDeclarationNumber;
    private final Store store;

    /**
     * Each instance starts with its own empty list. It is the only mutable state, and equals and
     * hashCode ignore it.
     */
    @DefaultNull
    @NotNull
    private Collection<AlcoholTransactionInfoItem> transactionInfoItems = Lists.newArrayList();

    /**
     * Every key field is null. equals treats two nulls as matching and hashCode counts a null as
     * 0, so two items built this way are equal.
     */
    protected AlcoholIncomeReportItem() {
        this(null, null, null, null, null, null, null);
    }

    /**
     * Copies the seven key fields only, so the new item equals i but does not share its
     * transaction list and starts with none.
     */
    public AlcoholIncomeReportItem(AlcoholIncomeReportItem i) {
        this(i.alcoholClass,
                i.producer, i.supplier, i.date,
                i.transportInvoiceNumber, i.customsDeclarationNumber,
                i.store);
    }

    /**
     * No argument is checked, so any of them may be null. The date is passed through
     * DateUtils.copyDate rather than stored as given.
     */
    public AlcoholIncomeReportItem(AlcoholClass alcoholClass,
                                   User producer, User supplier,
                                   Date date,
                                   String transportInvoiceNumber,
                                   String customsDeclarationNumber,
                                   Store store) {
        this.alcoholClass = alcoholClass;
        this.producer = producer;
        this.supplier = supplier;
        this.date = DateUtils.copyDate(date);
        this.transportInvoiceNumber = transportInvoiceNumber;
        this.customsDeclarationNumber = customsDeclarationNumber;
        this.store = store;
    }

    public AlcoholClass getAlcoholClass() {
        return alcoholClass;
    }

    public User getProducer() {
        return producer;
    }

    public User getSupplier() {
        return supplier;
    }

    public Date getDate() {
        return date;
    }

    public String getTransportInvoiceNumber() {
        return transportInvoiceNumber;
    }

    public String getCustomsDeclarationNumber() {
        return customsDeclarationNumber;
    }

    public Store getStore() {
        return store;
    }

    /**
     * Returns the live list rather than a copy, so callers can add to it directly.
     */
    @NotNull
    public Collection<AlcoholTransactionInfoItem> getTransactionInfoItems() {
        return transactionInfoItems;
    }

    /**
     * Replaces the list reference, so the caller's collection becomes this item's list and must
     * accept later addTransactionInfoItem calls.
     */
    public void setTransactionInfoItems(@NotNull Collection<AlcoholTransactionInfoItem> items) {
        this.transactionInfoItems = items;
    }

    public void addTransactionInfoItem(@NotNull AlcoholTransactionInfoItem item) {
        transactionInfoItems.add(item);
    }

    /**
     * Compares the seven key fields null-safely and leaves out the transaction list. A subclass
     * instance is never equal because getClass must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlcoholIncomeReportItem that = (AlcoholIncomeReportItem) o;

        if (alcoholClass != null ? !alcoholClass.equals(that.alcoholClass) : that.alcoholClass != null) return false;
        if (customsDeclarationNumber != null ? !customsDeclarationNumber.equals(that.customsDeclarationNumber) : that.customsDeclarationNumber != null)
            return false;
        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (producer != null ? !producer.equals(that.producer) : that.producer != null) return false;
        if (supplier != null ? !supplier.equals(that.supplier) : that.supplier != null) return false;
        if (store != null ? !store.equals(that.store) : that.store != null) return false;
        if (transportInvoiceNumber != null ? !transportInvoiceNumber.equals(that.transportInvoiceNumber) : that.transportInvoiceNumber != null)
            return false;

        return true;
    }

    /**
     * Uses the usual 31-multiplier chain over the same fields as equals, with nulls adding 0. For
     * example, if only alcoholClass is set and hashes to 5, six further steps give 5 * 31^6.
     */
    @Override
    public int hashCode() {
        int result = alcoholClass != null ? alcoholClass.hashCode() : 0;
        result = 31 * result + (producer != null ? producer.hashCode() : 0);
        result = 31 * result + (supplier != null ? supplier.hashCode() : 0);
        result = 31 * result + (store != null ? store.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (transportInvoiceNumber != null ? transportInvoiceNumber.hashCode() : 0);
        result = 31 * result + (customsDeclarationNumber != null ? customsDeclarationNumber.hashCode() : 0);
        return result;
    }
}
