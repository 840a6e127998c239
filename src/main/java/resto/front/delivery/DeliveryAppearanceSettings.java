/*
 * Holds a single record whose id is always the predefined DELIVERY_APPEARANCE_SETTINGS id, pairing
 * a per-status map of appearance settings with a flag that switches them on.
 */
package resto.front.delivery;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DefaultBool;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliveryAppearanceSettings extends PersistedEntity {

    /**
     * The map is final and has no setter, so callers change it by mutating the instance returned
     * from getAppearanceSettings. Because keys are statuses, each status holds at most one
     * setting.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<DeliveryAppearanceStatus, DeliveryAppearanceSetting> appearanceSettings =
            Maps.newHashMap();

    @DefaultBool(false)
    @Updatable
    private boolean enableSettings;

    /**
     * Every instance receives the same predefined id, so constructing another one never yields a
     * distinct identity.
     */
    public DeliveryAppearanceSettings() {
        super(PredefinedGuids.DELIVERY_APPEARANCE_SETTINGS.getId());
    }

    @org.jetbrains.annotations.NotNull
    public Map<DeliveryAppearanceStatus, DeliveryAppearanceSetting> getAppearanceSettings() {
        return appearanceSettings;
    }

    public boolean isEnableSettings() {
        return enableSettings;
    }

    public void setEnableSettings(boolean enableSettings) {
        this.enableSettings = enableSettings;
    }
}
