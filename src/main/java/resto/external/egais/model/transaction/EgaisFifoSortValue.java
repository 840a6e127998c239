/*
 * Holds the three keys by which EGAIS history rows are ordered oldest-first, and compares them in
 * turn: incoming date, then document number, then item number. EgaisTransactionPart.getSortValue
 * builds one from its own fields. The no-argument constructor exists only for persistence and
 * leaves every key empty, so such an instance must be filled in before compareTo is called.
 */
package resto.external.egais.model.transaction;

import com.eekboom.utils.Strings;
import com.google.common.base.MoreObjects;

import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.utils.DateUtils;

/**
 * Значение для сортировки по FIFO (сначала старые) строк ЕГАИС-истории.
 */
@DataClass
public class EgaisFifoSortValue implements Comparable<EgaisFifoSortValue> {

    /**
     * Дата входящего документа ЕГАИС.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Date date;

    /**
     * Номер входящего документа ЕГАИС.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String documentNumber;

    /**
     * Номер строки во входящем документе ЕГАИС.
     */
    @NotNull
    private final int itemNumber;

    /**
     * Конструктор для хибера.
     */
    public EgaisFifoSortValue() {
        // Every final field must be assigned, so this constructor stores placeholders: date and
        // documentNumber stay null and itemNumber stays 0 until the values are populated.
        this.date = null;
        this.documentNumber = null;
        this.itemNumber = 0;
    }

    /**
     * Создаёт новое значение сортировки для FIFO.
     *
     * @param date дата входящего документа ЕГАИС
     * @param documentNumber номер входящего документа ЕГАИС
     * @param itemNumber номер строки во входящем документе ЕГАИС
     */
    public EgaisFifoSortValue(@org.jetbrains.annotations.NotNull Date date,
                              @org.jetbrains.annotations.NotNull String documentNumber,
                              int itemNumber) {
        this.date = DateUtils.copyDateNotNull(date);
        this.documentNumber = documentNumber;
        this.itemNumber = itemNumber;

    }

    /**
     * Возвращает дату входящего момента транзакции ЕГАИС.
     * 
     * @return дату входящего момента транзакции ЕГАИС
     */
    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    /**
     * Возвращает номер документа ЕГАИС.
     * 
     * @return номер документа ЕГАИС
     */
    @org.jetbrains.annotations.NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * Возвращает номер строки во входящем документе ЕГАИС.
     *
     * @return номер строки во входящем документе ЕГАИС
     */
    public int getItemNumber() {
        return itemNumber;
    }

    @Override
    public int compareTo(EgaisFifoSortValue o) {
        // A new comparator is built on every call. Equal dates fall through to the document
        // numbers, which use the Strings natural comparator rather than String.compareTo, and only
        // then to itemNumber. Example: with the same date, documents "2" and "10" sort with "2"
        // first under natural order, while plain String order would put "10" first. A null date or
        // document number on either side throws NullPointerException.
        return Comparator.comparing(EgaisFifoSortValue::getDate)
                .thenComparing(EgaisFifoSortValue::getDocumentNumber, Strings.getNaturalComparator())
                .thenComparingInt(EgaisFifoSortValue::getItemNumber)
                .compare(this, o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test, rather than instanceof, means a subclass instance never equals a base
        // instance.
        if (o == null || getClass() != o.getClass()) return false;
        EgaisFifoSortValue that = (EgaisFifoSortValue) o;
        return Objects.equals(itemNumber, that.itemNumber) &&
                Objects.equals(date, that.date) &&
                Objects.equals(documentNumber, that.documentNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal values land in the same
        // bucket.
        return Objects.hash(date, documentNumber, itemNumber);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("date", date)
                .add("documentNumber", documentNumber)
                .add("itemNumber", itemNumber)
                .toString();
    }
}
