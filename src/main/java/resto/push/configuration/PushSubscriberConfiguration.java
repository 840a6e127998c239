/*
 * Stored subscription of an outside system to push notifications about entity changes: its alias,
 * the URL notifications are posted to with their media type, how often they are sent, the
 * connection timeout, the entity classes (and fields) it wants, and when the subscription expires.
 * A subscription disabled by the server cannot be renewed by the subscriber.
 */
package resto.push.configuration;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PushSubscriberConfiguration extends PersistedEntity {

    @NotNull
    private String subscriberAlias;

    @Updatable
    @NotNull
    private String subscriberUrl;

    /**
     * Seconds between posts; PushNotificationManager raises values below 1 to 1 when it schedules
     * the notifier.
     */
    @Updatable
    private int notificationPeriodSec;

    @Updatable
    private int connectTimeoutMillis;

    @NotNull
    private String mediaType;

    /** Null means every entity class. */
    @Updatable
    @DefaultNull
    @Nullable
    private Set<PushSubscriptionEntity> subscriptionEntities;

    /**
     * The notifier treats the subscription as expired once the current time reaches this value,
     * both at start and on each period.
     */
    @Updatable
    @NotNull
    private LocalDateTime expireDateTime;

    /**
     * Set through setForcedDisabled by PushNotificationManager.unsubscribe when forced; an
     * ordinary unsubscribe marks the entity deleted instead.
     */
    @Updatable
    @DefaultBool(false)
    private boolean forcedDisabled;

    @ConstructorWithoutArgs
    protected PushSubscriberConfiguration() {
    }

    public PushSubscriberConfiguration(@NotNull String subscriberAlias, @NotNull String subscriberUrl, int notificationPeriodSec,
                                       int connectTimeoutMillis, @NotNull String mediaType,
                                       @Nullable List<PushSubscriptionEntity> subscriptionEntities,
                                       @NotNull LocalDateTime expireDateTime) {
        // Each new subscription gets a fresh id from Guid.next(); the manager and the DAO look a
        // subscription up by its alias, not by this id.
        super(Guid.next());
        this.subscriberAlias = subscriberAlias;
        this.subscriberUrl = subscriberUrl;
        this.notificationPeriodSec = notificationPeriodSec;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.mediaType = mediaType;
        // The list is copied into a new HashSet, so later changes to the caller's list do not
        // reach the entity, and entries equal under PushSubscriptionEntity's equals are kept once;
        // null stays null and means every class.
        this.subscriptionEntities = subscriptionEntities == null ? null : new HashSet<>(subscriptionEntities);
        this.expireDateTime = expireDateTime;
    }

    @NotNull
    public String getSubscriberAlias() {
        return subscriberAlias;
    }

    @NotNull
    public String getSubscriberUrl() {
        return subscriberUrl;
    }

    public void setSubscriberUrl(@NotNull String subscriberUrl) {
        this.subscriberUrl = subscriberUrl;
    }

    public int getNotificationPeriodSec() {
        return notificationPeriodSec;
    }

    public void setNotificationPeriodSec(int notificationPeriodSec) {
        this.notificationPeriodSec = notificationPeriodSec;
    }

    /**
     * Passed to the notifier as the HTTP connection timeout in milliseconds.
     */
    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public void setConnectTimeoutMillis(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    @NotNull
    public String getMediaType() {
        return mediaType;
    }

    @Nullable
    public Set<PushSubscriptionEntity> getSubscriptionEntities() {
        return subscriptionEntities;
    }

    public void setSubscriptionEntities(@Nullable List<PushSubscriptionEntity> subscriptionEntities) {
        // Follows the same copy and null rule as the constructor.
        this.subscriptionEntities = subscriptionEntities == null ? null : new HashSet<>(subscriptionEntities);
    }

    @NotNull
    public LocalDateTime getExpireDateTime() {
        return expireDateTime;
    }

    public void setExpireDateTime(@NotNull LocalDateTime expireDateTime) {
        this.expireDateTime = expireDateTime;
    }

    public boolean isForcedDisabled() {
        return forcedDisabled;
    }

    public void setForcedDisabled(boolean forcedDisabled) {
        // The assignment is wrapped in updating() and update(), the same pair
        // SimplePermissionOwner puts around each of its changes.
        updating();
        this.forcedDisabled = forcedDisabled;
        update();
    }
}
