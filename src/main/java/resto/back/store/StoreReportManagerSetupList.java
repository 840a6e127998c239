/*
 * Persisted, root-cached entity that keeps store report manager setups grouped first by
 * StoreReportManagerSetupType and then by a string key. The constructor that takes an id calls
 * save(). The no-arg one does not.
 */
package resto.back.store;

import java.util.EnumMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class StoreReportManagerSetupList extends PersistedEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<StoreReportManagerSetupType, Map<String, StoreReportManagerSetup>> list = new EnumMap<StoreReportManagerSetupType, Map<String, StoreReportManagerSetup>>(StoreReportManagerSetupType.class);

    public StoreReportManagerSetupList(Guid id) {
        super(id);
        save();
    }

    public StoreReportManagerSetupList() {
    }

    @org.jetbrains.annotations.NotNull
    public Map<StoreReportManagerSetupType, Map<String, StoreReportManagerSetup>> getList() {
        return list;
    }

    public void setList(@org.jetbrains.annotations.NotNull Map<StoreReportManagerSetupType, Map<String, StoreReportManagerSetup>> list) {
        // Replaces the whole map with the caller's own instance and then calls update().
        this.list = list;
        update();
    }

}
