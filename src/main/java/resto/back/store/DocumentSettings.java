/*
 * Holds store-wide document settings: a table of default times keyed by document type, plus two
 * boolean flags. The constructor fills the table with defaults, and callers read or replace it
 * through the accessor pair. Equality covers all three values, while the hash uses the table
 * alone.
 */
package resto.back.store;

import java.util.EnumMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.back.documents.DocumentType;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.db.DataClassEntityField;
import resto.utils.DayTime;

/**
 * Настройки документов
 */
@DataClassEntityField
public class DocumentSettings
{
    /**
     * Время документов по умолчанию, сгруппированное по типу документа
     */
    @CleanOnRmsReg
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DocumentType, DefaultDocumentTime> defaultDocumentTimes = new EnumMap<>(DocumentType.class);

    /**
     * Использовать ли штрихкоды в документах
     */
    private boolean useBarcodesInDocuments;
    /**
     * Пропускать ли первый шаг инвентаризации
     */
    private boolean skipFirstInventoryStep;

    /**
     * Fills in defaults for twelve document types only. Any other DocumentType has no entry, so
     * looking it up on a fresh instance returns null from the map.
     */
    public DocumentSettings()
    {
        // Each entry pairs a time of day with a time type. For example, an incoming invoice
        // defaults to 9:00 with SPECIFIC_TIME.
        defaultDocumentTimes.put(DocumentType.INCOMING_INVOICE,
                new DefaultDocumentTime(DayTime.of(9, 0), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.INCOMING_RETURNED_INVOICE,
                new DefaultDocumentTime(DayTime.of(9, 0), DocumentTimeType.SPECIFIC_TIME));
        // Outgoing invoices and internal transfers are the only types set up here with
        // CURRENT_TIME. Their DayTime values (23:00 and 12:00) are still stored alongside.
        defaultDocumentTimes.put(DocumentType.OUTGOING_INVOICE,
                new DefaultDocumentTime(DayTime.of(23, 0), DocumentTimeType.CURRENT_TIME));
        defaultDocumentTimes.put(DocumentType.INTERNAL_TRANSFER,
                new DefaultDocumentTime(DayTime.of(12, 0), DocumentTimeType.CURRENT_TIME));
        defaultDocumentTimes.put(DocumentType.PRODUCTION_DOCUMENT,
                new DefaultDocumentTime(DayTime.of(11, 0), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.TRANSFORMATION_DOCUMENT,
                new DefaultDocumentTime(DayTime.of(12, 0), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.DISASSEMBLE_DOCUMENT,
                new DefaultDocumentTime(DayTime.of(12, 0), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.WRITEOFF_DOCUMENT,
                new DefaultDocumentTime(DayTime.of(23, 0), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.SALES_DOCUMENT,
                new DefaultDocumentTime(DayTime.of(23, 0), DocumentTimeType.SPECIFIC_TIME));
        // Incoming inventory gets the latest default of all the types, 23:59.
        defaultDocumentTimes.put(DocumentType.INCOMING_INVENTORY,
                new DefaultDocumentTime(DayTime.of(23, 59), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.INCOMING_SERVICE,
                new DefaultDocumentTime(DayTime.of(9, 0), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.OUTGOING_SERVICE,
                new DefaultDocumentTime(DayTime.of(23, 0), DocumentTimeType.SPECIFIC_TIME));
    }

    /**
     * Returns the live map, so changes made through it alter these settings and also their
     * equality and hash.
     */
    public Map<DocumentType, DefaultDocumentTime> getDefaultDocumentTimes()
    {
        return defaultDocumentTimes;
    }

    /**
     * Replaces the whole table and drops the defaults filled in by the constructor. The given map
     * is stored as is.
     */
    public void setDefaultDocumentTimes(Map<DocumentType, DefaultDocumentTime> defaultDocumentTimes)
    {
        this.defaultDocumentTimes = defaultDocumentTimes;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Because exact classes are compared, an instance of a subclass is never equal to a plain
        // DocumentSettings.
        if (o == null || getClass() != o.getClass()) return false;

        DocumentSettings that = (DocumentSettings) o;

        if (useBarcodesInDocuments != that.useBarcodesInDocuments) return false;
        if (skipFirstInventoryStep != that.skipFirstInventoryStep) return false;
        // Handles null on both sides: two null tables count as equal, and a null table never
        // equals a non-null one.
        if (defaultDocumentTimes != null ? !defaultDocumentTimes.equals(that.defaultDocumentTimes) : that.defaultDocumentTimes != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Only the table is hashed. Two objects that differ just in the flags share a hash yet are
        // unequal, which the equals/hashCode contract allows.
        return defaultDocumentTimes != null ? defaultDocumentTimes.hashCode() : 0;
    }
}
