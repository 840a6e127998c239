/*
 * An entity that repairs itself after it is read from the database; the static helpers call the hook
 * on any loaded value or collection of values that implement it.
 */
package resto.db.loaders;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public interface WithAfterLoad {

    void afterLoad();

    static void afterLoad(@Nullable Object loaded) {
        if (loaded instanceof WithAfterLoad) {
            ((WithAfterLoad) loaded).afterLoad();
        }
    }

    static void afterLoad(@Nullable Collection<?> loaded) {
        if (loaded != null) {
            for (Object item : loaded) {
                afterLoad(item);
            }
        }
    }
}
