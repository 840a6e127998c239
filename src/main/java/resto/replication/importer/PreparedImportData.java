/*
 * What an import is about to do: every received entity to be saved or updated and every entity
 * to be deleted, each with its import action, in the order they were given (saved entities
 * first). Postprocessors read it after the import.
 */
package resto.replication.importer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;

public class PreparedImportData {

    @NotNull
    private final Map<CachedEntity, EntityImportAction> entitiesActions;

    private PreparedImportData(@NotNull Map<CachedEntity, EntityImportAction> entitiesActions) {
        this.entitiesActions = Collections.unmodifiableMap(entitiesActions);
    }

    @NotNull
    public static PreparedImportData create(@NotNull Iterable<? extends CachedEntity> entitiesToSave,
                                            @NotNull Iterable<? extends CachedEntity> entitiesToDelete) {
        Map<CachedEntity, EntityImportAction> actions = new LinkedHashMap<>();
        for (CachedEntity entity : entitiesToSave) {
            actions.put(entity, EntityImportAction.SAVE_OR_UPDATE);
        }
        for (CachedEntity entity : entitiesToDelete) {
            actions.put(entity, EntityImportAction.DELETE);
        }
        return new PreparedImportData(actions);
    }

    @NotNull
    public Map<CachedEntity, EntityImportAction> getEntitiesActions() {
        return entitiesActions;
    }
}
