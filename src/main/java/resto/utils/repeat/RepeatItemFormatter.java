/*
 * How the repeat-item holders see an item: its type, a hash that tells repeated items apart, and
 * its short (header) and full texts for the log.
 */
package resto.utils.repeat;

import org.jetbrains.annotations.NotNull;

public interface RepeatItemFormatter<TItem> {

    @NotNull
    String getType(@NotNull TItem item);

    @NotNull
    String getHash(@NotNull TItem item);

    @NotNull
    String formatFull(@NotNull TItem item, int index);

    @NotNull
    String formatHeader(@NotNull TItem item, int index);
}
