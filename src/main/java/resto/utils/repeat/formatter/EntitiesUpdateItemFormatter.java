/*
 * Adapts EntitiesUpdateItem to the repeat-item formatter contract by passing type and both text
 * forms through to the item itself and deriving the hash from a SHA-1 of its XML.
 */
package resto.utils.repeat.formatter;

import org.jetbrains.annotations.NotNull;

import resto.db.EntitiesUpdateItem;
import resto.utils.HashUtils;
import resto.utils.repeat.RepeatItemFormatter;

public class EntitiesUpdateItemFormatter implements RepeatItemFormatter<EntitiesUpdateItem> {
    @Override
    @NotNull
    public String getType(@NotNull final EntitiesUpdateItem item) {
        return item.getType();
    }
    @Override
    @NotNull
    public String getHash(@NotNull final EntitiesUpdateItem item) {
        // Every item whose XML is null gets the same constant "-7" as its hash, so all such items
        // compare equal by hash.
        return item.getXml() == null ? "-7" : HashUtils.sha1Hash(item.getXml());
    }
    @Override
    @NotNull
    public String formatFull(@NotNull final EntitiesUpdateItem item, final int index) {
        return item.formatFull(index);
    }
    @Override
    @NotNull
    public String formatHeader(@NotNull final EntitiesUpdateItem item, final int index) {
        return item.formatHeader(index);
    }
}
