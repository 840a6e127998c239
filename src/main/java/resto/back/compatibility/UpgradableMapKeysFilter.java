/*
 * Upgrade step for a map property kept in entity XML. For each configured key that the saved map
 * holds but the XML map lacks, it appends a key element and a value element to the XML map.
 * Subclasses supply the saved map and the conversion from key string to key object. The classes,
 * property path and key list come through the DowngradableMapKeysFilter constructor.
 */
package resto.back.compatibility;

import java.io.StringWriter;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.utils.reflect.ReflectionUtil;

/**
 * При апгрейде возвращает в {@link Map} сущности ключи, которые есть в сохраненном значении,
 * но отсутствуют в XML сущности.
 * <p>
 * Значение записывается так же, как при сохранении элемента в {@link Map}.
 *
 * @param <TKey>   тип ключа для {@link Map}
 * @param <TValue> тип значения {@link Map}
 */
public abstract class UpgradableMapKeysFilter<TKey, TValue> extends DowngradableMapKeysFilter {

    @NotNull
    private final Class<? extends TValue> mapValueClass;

    protected UpgradableMapKeysFilter(
            @NotNull final Set<String> classes,
            @NotNull final String mapPropertyPath,
            @NotNull final Set<String> keys,
            @NotNull final Class<? extends TValue> mapValueClass) {
        super(classes, mapPropertyPath, keys);
        this.mapValueClass = mapValueClass;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean upgrade(@NotNull final XMLValue entity) {
        final var savedMap = getSavedObjectMapFieldValue(entity);
        // With no saved values there is nothing to restore, so the entity is reported unchanged.
        if (savedMap == null || savedMap.isEmpty()) {
            return false;
        }
        final var mapProperty = getMapProperty(entity);
        // A missing or null XML map property leaves nowhere to append entries, so again no change.
        if (mapProperty == null || mapProperty.isNull()) {
            return false;
        }
        // Key nodes that are null, marked null or without a string value are dropped, so they can
        // never block a configured key from being restored.
        final var entityKeys = mapProperty.getMapValue().keySet()
                .stream()
                .filter(keyXml -> keyXml != null && !keyXml.isNull() && keyXml.getStringValue() != null)
                .map(XMLValue::getStringValue)
                .collect(Collectors.toSet());
        var changed = false;
        for (String keyStr : keys) {
            final var key = convertStringToKey(keyStr);
            // A key is restored only if the saved map holds its converted form and the XML does
            // not already list its string form; with keys {a, b}, saved map {a, b} and XML holding
            // b, only a is appended and the method returns true.
            if (!savedMap.containsKey(key) || entityKeys.contains(keyStr)) {
                continue;
            }
            changed = true;
            mapProperty.createPropertyUnchecked("k").setStringValue(keyStr);
            final var value = savedMap.get(key);
            // Values are written as the map element would be stored: null as a null element, enums
            // by name, primitive wrappers and character sequences by toString.
            if (value == null) {
                mapProperty.createPropertyUnchecked("v").makeNull();
                continue;
            }
            if (Enum.class.isAssignableFrom(mapValueClass)) {
                mapProperty.createPropertyUnchecked("v").setStringValue(((Enum) value).name());
                continue;
            }
            if (ReflectionUtil.isPrimitiveWrapper(mapValueClass) || CharSequence.class.isAssignableFrom(mapValueClass)) {
                mapProperty.createPropertyUnchecked("v").setStringValue(value.toString());
                continue;
            }
            // Any other type is serialized by XMLConverter, then parsed back and its content and
            // attributes are copied under a new v element.
            final var writer = new StringWriter();
            XMLConverter.INSTANCE.serialize(writer, mapValueClass, value);
            final var mapValueXml = XMLValue.fromOuterXml(writer.toString());
            mapProperty.addElementContentAndAttributes("v", mapValueXml);
        }
        return changed;
    }

    @Nullable
    protected abstract Map<TKey, TValue> getSavedObjectMapFieldValue(@NotNull XMLValue entity);

    @NotNull
    protected abstract TKey convertStringToKey(@NotNull String keyString);
}
