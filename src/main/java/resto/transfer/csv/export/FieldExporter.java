/*
 * Defines how one column of an export format gets its text from an exported object of type I,
 * using an assistant of type A for lookups.
 */
package resto.transfer.csv.export;

import org.jetbrains.annotations.NotNull;

import resto.transfer.csv.Field;

public interface FieldExporter<I, A> extends Field {

    /**
     * Значение колонки для объекта.
     */
    String getValue(@NotNull I object, A assistant);
}
