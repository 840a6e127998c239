/*
 * Holds SMS sending configuration as a persisted, cached entity: a map from each event type to its
 * per-event setting, a sending mode and a push URL. The map is final and created once, so it
 * changes only through the live map that getSettings returns; putting a second setting for the
 * same event type replaces the first.
 */
package resto.front.delivery;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliverySmsSendingSettings extends PersistedEntity {
	/**
	 * A fixed Guid built by Guid.named from a constant name and published for callers.
	 */
	public static final Guid DELIVERY_SMS_SENDING_SETTINGS_ID = Guid.named("DeliverySmsSendingSettings");

	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<DeliverySmsSendingEventType, DeliverySmsSendingSetting> eventSettings = Maps.newHashMap();
	/**
	 * No initializer, so getMode returns null until setMode is called.
	 */
	@DefaultNull
	@Updatable
	private DeliverySmsSendingMode mode;

    /**
     * No Java initializer, so a new object holds null here until setPushUrl is called.
     */
    @DefaultString("")
    @Updatable
    private String pushUrl;


	@org.jetbrains.annotations.NotNull
	public Map<DeliverySmsSendingEventType, DeliverySmsSendingSetting> getSettings() {
		return eventSettings;
	}

	public DeliverySmsSendingMode getMode() {
		return mode;
	}

	public void setMode(DeliverySmsSendingMode mode) {
		this.mode = mode;
	}

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }
}
