/*
 * A document with a store its rows use unless they name another.
 */
package resto.back.store;

import org.jetbrains.annotations.Nullable;

public interface WithDefaultStore {

    @Nullable
    Store getDefaultStore();
}
