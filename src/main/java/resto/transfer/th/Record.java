/*
 * One line of the exported operation log: the record type code (0 operation, 1 goods, 2 discount,
 * ...) followed by the record's own fixed-width fields.
 */
package resto.transfer.th;

import java.util.Formatter;

import org.jetbrains.annotations.NotNull;

abstract class Record {

    /**
     * Код типа записи.
     */
    abstract byte getRecordTypeCode();

    /**
     * Поля записи после кода типа.
     */
    @NotNull
    abstract String formatRecordBody(Formatter formatter);

    @NotNull
    public String formatRecord() {
        return getRecordTypeCode() + " " + formatRecordBody(new Formatter());
    }
}
