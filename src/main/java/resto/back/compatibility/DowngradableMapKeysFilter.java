/*
 * Base class for adapters that, on downgrade, strip entries from a map property of the listed
 * classes when an entry's key string is in a fixed key set. Upgrade leaves data unchanged.
 * Downgrade locates the map through getMapProperty, filters a copy of it, and writes the copy back
 * only when something was removed.
 */
package resto.back.compatibility;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Фильтр для запросов upgrade/downgrade.
 * Умеет удалять из map-свойства объектов записи (key=>value) по признаку вхождения key в набор keys
 */
public abstract class DowngradableMapKeysFilter implements ModelChangeAdapter {

    /**
     * Список классов объектов для которых нужно применять данный фильтр.
     */
    @NotNull
    protected final Set<String> classes;

    /**
     * Путь в объекте класса classes к коллекции map, на котором фильтруется значение.
     *
     * При наличии нескольких уровней они разделяются символом "/",
     * например, "replaceBundle/items".
     * Путь без разделителя совпадает с именем одного из children.
     */
    @NotNull
    private final String mapPropertyPath;

    /**
     * Список ключей, которые должны фильтроваться из map.
     */
    @NotNull
    protected final Set<String> keys;

    /**
     * The sets are stored as given and returned as is by the getters, so the same classes set
     * serves both directions.
     */
    protected DowngradableMapKeysFilter(@NotNull Set<String> classes,
                                        @NotNull String mapPropertyPath,
                                        @NotNull Set<String> keys) {
        this.classes = classes;
        this.mapPropertyPath = mapPropertyPath;
        this.keys = keys;
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return classes;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return classes;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        final XMLValue mapProperty = getMapProperty(entity);

        // An entity without the map property, or with a null one, is reported unchanged.
        if (mapProperty == null || mapProperty.isNull())
            return false;

        // Keys are compared by their string value. The filtering happens on a HashMap copy, and
        // setMapValue runs only if removeIf dropped something. For example, keys {"a"} with map
        // {a=1, b=2} leaves {b=2} and returns true.
        final Map<XMLValue, XMLValue> map = new HashMap<>(mapProperty.getMapValue());
        final boolean changed = map.entrySet().removeIf(entry -> keys.contains(entry.getKey().getStringValue()));

        if (changed) {
            mapProperty.setMapValue(map);
        }
        return changed;
    }

    @Nullable
    protected XMLValue getMapProperty(@NotNull XMLValue entity) {
        // A path containing "/" is resolved as a multi-level path by tryGetProperty, and a plain
        // name by tryGetChild. Subclasses may override this to find the map elsewhere.
        return mapPropertyPath.contains("/") ? entity.tryGetProperty(mapPropertyPath) : entity.tryGetChild(mapPropertyPath);
    }
}
