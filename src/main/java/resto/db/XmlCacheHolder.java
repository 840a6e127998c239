/*
 * Holds the XML of entities by id for the XML caches of the server; a holder made disabled keeps
 * nothing, so the XML is written anew each time.
 */
package resto.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlCacheHolder {

    private final boolean enabled;
    private final Map<Guid, String> xmlById = new ConcurrentHashMap<>();

    public XmlCacheHolder() {
        this(true);
    }

    public XmlCacheHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Nullable
    public String get(@NotNull Guid id) {
        return xmlById.get(id);
    }

    public void put(@NotNull Guid id, @NotNull String xml) {
        if (enabled) {
            xmlById.put(id, xml);
        }
    }

    public void remove(@NotNull Guid id) {
        xmlById.remove(id);
    }
}
