/*
 * Defines how one CSV column is applied to an entity of type T, using an assistant of type A for
 * lookups.
 */
package resto.transfer.csv;

import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;

public interface FieldImporter<T,A> extends Field {

    /** Обновляет свойства существующего объекта. */
    default void updateObject(@NotNull T object, String value, A assistant, Map<Field, String> rowContext) {
        throw new NotImplementedException("Update is not implemented for " + this);
    }

    /**
     * Возвращает значение, соответствующее этому полю.
     */
    default Object findValue(A assistant, Map<Field, String> rowContext) {
        // By default the value is the raw string stored for this field in the row map.
        return rowContext.get(this);
    }
}
