/*
 * Adapts XMLValue to the repeat-item formatter contract: the hash is a SHA-1 of the XML, and both
 * text forms start from one shared header, with the full form adding the raw XML after a colon.
 */
package resto.utils.repeat.formatter;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.utils.HashUtils;
import resto.utils.repeat.RepeatItemFormatter;

public class XMLValueFormatter implements RepeatItemFormatter<XMLValue> {
    @Override
    @NotNull
    public String getType(@NotNull final XMLValue item) {
        return item.getConcreteClassName(Object.class.getSimpleName());
    }
    @Override
    @NotNull
    public String getHash(@NotNull final XMLValue item) {
        return HashUtils.sha1Hash(item.getXml());
    }
    @Override
    @NotNull
    public String formatFull(@NotNull final XMLValue item, final int index) {
        return String.format("%s: %s", formatHeader(item, index), item.getXml());
    }
    @Override
    @NotNull
    public String formatHeader(@NotNull final XMLValue item, final int index) {
        // The h part is the XML string's hashCode as 8 zero-padded hex digits, so a hashCode of
        // 255 gives "h=000000ff"; i is the caller's index.
        return String.format("%s@%s,h=%08x,i=%d", getType(item), item.getId(), item.getXml().hashCode(), index);
    }
}
