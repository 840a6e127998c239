/*
 * A source of rows for the CSV-like import formats: the importer first gives the columns it
 * expects, then reads rows as maps from column to text until read returns null; itemNumber tells
 * the number of the row last read, for error messages.
 */
package resto.transfer.csv;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface DataSource {

    /**
     * Задаёт колонки, значения которых нужно читать.
     */
    void setFields(Collection<? extends Field> fields);

    /**
     * @return следующая строка или null, если строк больше нет
     */
    @Nullable
    Map<Field, String> read();

    /**
     * Номер последней прочитанной строки.
     */
    int itemNumber();
}
