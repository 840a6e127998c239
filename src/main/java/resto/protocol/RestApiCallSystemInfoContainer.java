/*
 * Gathers side information to send along with a REST call result: objects updated as a side
 * effect, a map from Guid to a by-value wrapped entity, and license info. addSystemInfo is the
 * usual entry point, feeding a ServiceResultSideEffectsInfo and the result's entities into the
 * list, the map and the license slot. The getters return read-only views of the live list and map,
 * so later additions still show through them. The setters replace contents inside the same final
 * instances.
 */
package resto.protocol;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ByValue;
import resto.db.Entity;
import resto.db.Guid;
import resto.licensing.LicenseInfoResult;
import resto.rpc.ServiceResultSideEffectsInfo;

public class RestApiCallSystemInfoContainer {
    private static final Logger LOG = Logger.getLogger(RestApiCallSystemInfoContainer.class);
    @NotNull
    private final List<Object> entitiesUpdate = Lists.newArrayList();
    @NotNull
    private final Map<Guid, Object> guidExplain = Maps.newHashMap();
    @Nullable
    private LicenseInfoResult licenseInfo;

    /**
     * add internal entity for update down
     */
    public void addEntitiesUpdate(Object entitiy) {
        entitiesUpdate.add(entitiy);
    }

    @NotNull
    public List<Object> getEntitiesUpdate() {
        return Collections.unmodifiableList(entitiesUpdate);
    }

    public void setEntitiesUpdate(@NotNull List<Object> entitiesUpdate) {
        this.entitiesUpdate.clear();
        this.entitiesUpdate.addAll(entitiesUpdate);
    }

    /**
     * Keyed by entity id: when two entities share an id, the later one wins and a warning naming
     * both is logged, so input order decides which entry survives.
     */
    public void addGuidExplain(@NotNull Collection<Entity> internalEntities) {
        for (final Entity e : internalEntities) {
            final Guid guid = e.getId();
            final Object previous = guidExplain.get(guid);
            if (previous != null) {
                LOG.warn(String.format("Override explain for guid %s previous:%s new:%s", guid, previous, e));
            }
            // Stores the ByValue wrapper, not the entity itself.
            guidExplain.put(guid, ByValue.wrap(e));
        }
    }

    @NotNull
    public Map<Guid, Object> getGuidExplain() {
        return Collections.unmodifiableMap(guidExplain);
    }

    public void setGuidExplain(@NotNull Map<Guid, Object> guidExplain) {
        this.guidExplain.clear();
        this.guidExplain.putAll(guidExplain);
    }

    @Nullable
    public LicenseInfoResult getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(@Nullable LicenseInfoResult licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public void addSystemInfo(@NotNull ServiceResultSideEffectsInfo sideEffectsInfo, @NotNull Collection<Entity> internalEntities) {
        // Whatever getEntitiesUpdate returns goes in as one list element and is not expanded.
        if (sideEffectsInfo.getEntitiesUpdate() != null) {
            addEntitiesUpdate(sideEffectsInfo.getEntitiesUpdate()); // положим изхмененные изнутри сущности
        }
        // A null license in the side effects leaves any earlier license in place instead of
        // clearing it.
        if (sideEffectsInfo.getLicenseInfo() != null) {
            setLicenseInfo(sideEffectsInfo.getLicenseInfo()); // положим лицензиюю
        }
        // Always runs, and an empty collection adds nothing to the map.
        addGuidExplain(internalEntities); // положим все сущности из результата
    }
}
