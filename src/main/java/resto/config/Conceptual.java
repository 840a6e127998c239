/*
 * Something that belongs to a conception (a business concept of the restaurant), or to none when
 * the conception is null.
 */
package resto.config;

import org.jetbrains.annotations.Nullable;

/**
 * Объект, относящийся к концепции.
 */
public interface Conceptual {

    @Nullable
    Conception getConception();

    void setConception(@Nullable Conception conception);
}
