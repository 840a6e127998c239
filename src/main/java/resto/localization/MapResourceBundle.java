/*
 * Holds a fixed, insertion-ordered set of resources as a ResourceBundle. Its parent chain can be
 * searched without an exception for missing keys. Keys are iterable and exposed through getKeys.
 */
package resto.localization;

import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MapResourceBundle extends ResourceBundle implements Iterable<String> {
    private final Map<String, Object> data = Maps.newLinkedHashMap();

    MapResourceBundle(Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // The keys are interned, so equal keys from different sources share one String
            // instance.
            String key = entry.getKey().intern();
            Object value = entry.getValue();
            this.data.put(key, value);
        }
    }

    @Nullable
    public final Object tryGetObject(@NotNull String key) {
        Object obj = handleGetObject(key);
        if (obj == null) {
            if (parent instanceof MapResourceBundle) {
                obj = ((MapResourceBundle) parent).tryGetObject(key);
            } else if (parent != null) {
                try {
                    obj = parent.getObject(key);
                } catch (MissingResourceException ex) {
                    return null;
                }
            }
        }
        return obj;
    }

    @Override
    protected Object handleGetObject(@NotNull String key) {
        return data.get(key);
    }

    @NotNull
    @Override
    public Enumeration<String> getKeys() {
        return Iterators.asEnumeration(data.keySet().iterator());
    }

    @Override
    public Iterator<String> iterator() {
        // The iterator covers only this bundle's own keys, not its parents', and it cannot remove
        // entries.
        return Collections.unmodifiableSet(data.keySet()).iterator();
    }
}
