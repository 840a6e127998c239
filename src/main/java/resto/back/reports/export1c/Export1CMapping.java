/*
 * Persisted settings of the export to an external accounting program: for each exported entity
 * (account, store, counteragent or product) the code it has in that program, plus the code used
 * for entities that have no mapping of their own. Every setter calls updating() before the change
 * and update() after it.
 */
package resto.back.reports.export1c;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class Export1CMapping extends PersistedEntity {

    /**
     * External codes by entity id.
     */
    @NotNull
    private Map<Guid, String> externalCodes = new HashMap<>();

    /**
     * Code exported for an entity without a mapping; null exports no code.
     */
    @Nullable
    private String defaultCode;

    protected Export1CMapping() {
    }

    public Export1CMapping(@NotNull Guid id) {
        super(id);
    }

    /**
     * A new, empty mapping with a fresh id; the caller saves it.
     */
    @NotNull
    public static Export1CMapping createDefault() {
        return new Export1CMapping(Guid.next());
    }

    @NotNull
    public Map<Guid, String> getExternalCodes() {
        return Collections.unmodifiableMap(externalCodes);
    }

    public void setExternalCodes(@NotNull Map<Guid, String> externalCodes) {
        updating();
        this.externalCodes = new HashMap<>(externalCodes);
        update();
    }

    /**
     * The code of the entity, or the default code when it has none.
     */
    @Nullable
    public String getExternalCode(@NotNull Guid entityId) {
        String code = externalCodes.get(entityId);
        return code != null ? code : defaultCode;
    }

    /**
     * Maps the entity to the code; a null code removes its mapping.
     */
    public void setExternalCode(@NotNull Guid entityId, @Nullable String code) {
        updating();
        if (code == null) {
            externalCodes.remove(entityId);
        } else {
            externalCodes.put(entityId, code);
        }
        update();
    }

    @Nullable
    public String getDefaultCode() {
        return defaultCode;
    }

    public void setDefaultCode(@Nullable String defaultCode) {
        updating();
        this.defaultCode = defaultCode;
        update();
    }
}
