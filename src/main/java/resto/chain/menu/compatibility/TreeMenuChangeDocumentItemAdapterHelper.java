/*
 * Reads typed values out of the XML form of tree-menu change document items for the compatibility
 * adapters. Every typed getter goes through one private extract step that turns an absent or null
 * property into null. The comparator orders items by their stored position number.
 */
package resto.chain.menu.compatibility;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;

public class TreeMenuChangeDocumentItemAdapterHelper {

    /**
     * Items lacking a num value compare as Integer.MIN_VALUE and so sort first; for nums 3, none
     * and 1 the order is none, 1, 3.
     */
    public static final Comparator<XMLValue> ITEMS_COMPARATOR = Comparator.comparingInt(tmcdItem->Optional
            .ofNullable(tmcdItem.tryGetPropertyValue("num", XMLValue::getIntValue))
            .orElse(Integer.MIN_VALUE)
    );

    @Nullable
    public static Guid extractGuid(@NotNull XMLValue fromXml, @NotNull String propertyName) {
        return extract(fromXml, propertyName, XMLValue::getGuidValue);
    }

    @Nullable
    public static Boolean extractBoolean(@NotNull XMLValue fromXml, @NotNull String propertyName) {
        return extract(fromXml, propertyName, XMLValue::getBooleanValue);
    }

    @Nullable
    public static BigDecimal extractBigDecimal(@NotNull XMLValue fromXml, @NotNull String propertyName) {
        return extract(fromXml, propertyName, XMLValue::getBigDecimalValue);
    }

    @Nullable
    public static <V> Map<Guid, V> extractMap(@NotNull XMLValue fromXml,
                                              @NotNull String propertyName, @NotNull Class<? extends V> valueClass) {
        Function<Map.Entry<XMLValue, XMLValue>, Guid> keyConverter = entry -> entry.getKey().getGuidValue();
        Function<Map.Entry<XMLValue, XMLValue>, V> valueConverter = entry -> entry.getValue().getValueOfType(valueClass);
        // Keys are read as GUIDs and values are converted to valueClass; Collectors.toMap throws
        // IllegalStateException on a repeated key and NullPointerException on a null value.
        return extract(
                fromXml,
                propertyName,
                serializedMap -> serializedMap.getMapValue().entrySet().stream().collect(Collectors.toMap(keyConverter, valueConverter))
        );
    }

    @Nullable
    private static <T> T extract(@NotNull XMLValue fromXml, @NotNull String propertyName,
            @NotNull Function<XMLValue, T> propertyExtractor) {
        // A missing property, an explicit null value and an extractor result of null all give
        // null, so callers need only one null check.
        return Optional.ofNullable(fromXml.tryGetProperty(propertyName))
                .filter(xmlValue -> !xmlValue.isNull())
                .map(propertyExtractor)
                .orElse(null);
    }
}
