/*
 * Builds a new entity when an imported reference matches no stored one.
 */
package resto.transfer.mappings;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface CreationCallback<T> {

    @Nullable
    T createEntity();
}
