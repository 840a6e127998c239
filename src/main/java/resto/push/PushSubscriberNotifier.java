/*
 * Notifies one push subscriber about changes of the entities it subscribed to. While running it
 * collects the created, updated and deleted entities of the subscribed classes and, each period,
 * posts them to the subscriber's URL: for every entity its class, id, kind of change and the
 * values of the subscribed fields. A failed post is retried with the next period; after too many
 * failed attempts, or failures for too long, the notifier stops. It stops too when the
 * subscription expires.
 */
package resto.push;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoEnvironment;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.AbstractObjectEventListener;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.metadata.ClassResolver;
import resto.push.configuration.PushSubscriberConfiguration;
import resto.push.configuration.PushSubscriptionEntity;
import resto.push.configuration.PushSubscriptionField;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Each instance serves one subscription: start() once, then sendChanges() each period, then stop()
 * with the final status. Entity listeners call addChange() on whatever threads raise the events,
 * so the state below is guarded by the instance lock.
 */
public class PushSubscriberNotifier {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String subscriberAlias;
    @NotNull
    private final String subscriberUrl;
    @NotNull
    private final String mediaType;
    /**
     * Used as the HTTP connection timeout of each post; the read timeout comes from the server
     * properties instead.
     */
    private final int connectTimeoutMillis;
    /**
     * Copied from the subscription at construction, like the fields above, so a changed
     * subscription takes effect only through a new notifier.
     */
    @NotNull
    private final LocalDateTime expireDate;
    /** Subscribed classes with their fields; null means every entity class and no fields. */
    @Nullable
    private final Set<PushSubscriptionEntity> subscriptionEntities;

    /**
     * Changes not sent yet, by entity id; a later change of an entity replaces the earlier one, an update of an
     * entity created in the same period keeping it created.
     */
    private final Map<Guid, Change> pendingChanges = new LinkedHashMap<>();
    /**
     * Every listener added in start(), kept with its class so stop() can remove exactly those
     * listeners.
     */
    private final List<Registration> registrations = new ArrayList<>();

    /**
     * Volatile so sendChanges() can check it without the lock; it is written only in start() and
     * stop(), both synchronized.
     */
    @NotNull
    private volatile NotifierStatus status = NotifierStatus.STOPPED;
    private int failedAttempts;
    /**
     * Time of the first failure in the current run of failures, used for the time limit in
     * onFailure().
     */
    @Nullable
    private LocalDateTime firstFailure;

    public PushSubscriberNotifier(@NotNull PushSubscriberConfiguration configuration) {
        this.subscriberAlias = configuration.getSubscriberAlias();
        this.subscriberUrl = configuration.getSubscriberUrl();
        this.mediaType = configuration.getMediaType();
        this.connectTimeoutMillis = configuration.getConnectTimeoutMillis();
        this.expireDate = configuration.getExpireDateTime();
        this.subscriptionEntities = configuration.getSubscriptionEntities();
    }

    @NotNull
    public String getSubscriberAlias() {
        return subscriberAlias;
    }

    @NotNull
    public NotifierStatus getStatus() {
        return status;
    }

    @NotNull
    public LocalDateTime getExpireDate() {
        return expireDate;
    }

    /**
     * Starts listening to the subscribed classes; an expired subscription is not started.
     */
    synchronized void start() {
        // Expiry is checked before registering, so an expired subscription never adds a listener
        // and stays EXPIRED.
        if (isExpired()) {
            status = NotifierStatus.EXPIRED;
            return;
        }
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // With no subscribed classes, one listener on the CachedEntity base type covers every
        // class, and its null subscription entity gives each change no field values.
        if (subscriptionEntities == null) {
            register(entityManager, CachedEntity.class, null);
        } else {
            ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
            try {
                for (PushSubscriptionEntity subscriptionEntity : subscriptionEntities) {
                    // asSubclass throws ClassCastException for a class that is not a CachedEntity,
                    // a RuntimeException that lands in the catch below.
                    Class<? extends CachedEntity> cls = classResolver.forName(subscriptionEntity.getEntityClassName()).asSubclass(CachedEntity.class);
                    register(entityManager, cls, subscriptionEntity);
                }
            } catch (RuntimeException e) {
                // Removes the listeners registered before the failing class so a half-started
                // notifier does not keep collecting, then rethrows to the caller.
                stop(NotifierStatus.STOPPED);
                throw e;
            }
        }
        status = NotifierStatus.RUNNING;
    }

    /**
     * Stops listening and leaves the notifier in the given status.
     */
    synchronized void stop(@NotNull NotifierStatus newStatus) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (Registration registration : registrations) {
            entityManager.removeListener(registration.cls, registration.listener);
        }
        registrations.clear();
        // Unsent changes are dropped, so a restarted notifier starts with an empty queue.
        pendingChanges.clear();
        status = newStatus;
    }

    /**
     * Posts the changes collected since the last successful post.
     */
    void sendChanges() {
        // An unlocked read of the volatile status; a notifier stopped since the last run does
        // nothing.
        if (status != NotifierStatus.RUNNING) {
            return;
        }
        if (isExpired()) {
            stop(NotifierStatus.EXPIRED);
            return;
        }
        List<Change> changes;
        // Only the snapshot is taken under the lock; the post runs without it so listeners can
        // keep adding changes during a slow request.
        synchronized (this) {
            if (pendingChanges.isEmpty()) {
                return;
            }
            changes = new ArrayList<>(pendingChanges.values());
        }
        try {
            post(createBody(changes));
            synchronized (this) {
                // The two-argument remove drops an entry only if it still maps to the very Change
                // that was sent; for example, if entity A is updated again during the post, its
                // newer Change stays queued for the next period.
                changes.forEach(change -> pendingChanges.remove(change.id, change));
                failedAttempts = 0;
                firstFailure = null;
            }
        } catch (Exception e) {
            // A failed post, including a non-2xx answer, keeps the changes queued so they are sent
            // on the next period, merged with later ones.
            LOG.warn.format(e, "Push notification to %s (%s) failed", subscriberAlias, subscriberUrl);
            onFailure();
        } catch (Error e) {
            stop(NotifierStatus.EXCEPTION_OCCURRED);
            throw e;
        }
    }

    private synchronized void onFailure() {
        failedAttempts++;
        if (firstFailure == null) {
            firstFailure = LocalDateTime.now();
        }
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // Either limit stops the notifier; with a maximum of 3 attempts and 10 minutes, the third
        // consecutive failure stops it, and so does any failure more than 10 minutes after the
        // first one of the run.
        if (failedAttempts >= properties.getPushNotificationMaxTryAttempts()
                || firstFailure.plusMinutes(properties.getPushNotificationMaxAttemptPeriodMinutes()).isBefore(LocalDateTime.now())) {
            LOG.warn.format("Push notifications to %s are stopped after %d failed attempts", subscriberAlias, failedAttempts);
            stop(NotifierStatus.EXCEED_MAX_RETRY);
        }
    }

    private boolean isExpired() {
        // A moment that is not after now counts as expired, so a subscription is already expired
        // at its exact expiry moment.
        return !expireDate.isAfter(LocalDateTime.now());
    }

    private void register(@NotNull EntityManager entityManager, @NotNull Class<? extends CachedEntity> cls,
                          @Nullable PushSubscriptionEntity subscriptionEntity) {
        // One listener per class; each event becomes a pending change tagged with its kind, whose
        // fields are read through this class's subscription entry.
        AbstractObjectEventListener<CachedEntity> listener = new AbstractObjectEventListener<CachedEntity>() {
            @Override
            public void onCreated(CachedEntity entity) {
                addChange(entity, "CREATED", subscriptionEntity);
            }

            @Override
            public void onUpdated(CachedEntity entity) {
                addChange(entity, "UPDATED", subscriptionEntity);
            }

            @Override
            public void onDeleted(CachedEntity entity) {
                addChange(entity, "DELETED", subscriptionEntity);
            }
        };
        entityManager.addListener(cls, listener);
        registrations.add(new Registration(cls, listener));
    }

    private synchronized void addChange(@NotNull CachedEntity entity, @NotNull String kind, @Nullable PushSubscriptionEntity subscriptionEntity) {
        Map<String, String> fieldValues = new LinkedHashMap<>();
        if (subscriptionEntity != null) {
            for (PushSubscriptionField field : subscriptionEntity.getFields()) {
                fieldValues.put(field.getFieldName(), readField(entity, field.getFieldName()));
            }
        }
        // An UPDATED after a queued CREATED stays CREATED, and any other later kind replaces the
        // earlier one, so CREATED then DELETED is sent as DELETED. Putting an existing key keeps
        // its place in the LinkedHashMap, so entities are sent in the order of their first change.
        Change pending = pendingChanges.get(entity.getId());
        String changeKind = pending != null && "CREATED".equals(pending.kind) && "UPDATED".equals(kind) ? pending.kind : kind;
        // Field values are read at event time and kept as text.
        pendingChanges.put(entity.getId(), new Change(entity.getClass().getSimpleName(), entity.getId(), changeKind, fieldValues));
    }

    @Nullable
    private static String readField(@NotNull CachedEntity entity, @NotNull String fieldName) {
        // FieldUtils searches the class and its superclasses and forces access to non-public
        // fields; a name that does not exist yields null instead of an error.
        Field field = FieldUtils.getField(entity.getClass(), fieldName, true);
        if (field == null) {
            return null;
        }
        try {
            Object value = field.get(entity);
            return value == null ? null : value.toString();
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    @NotNull
    private String createBody(@NotNull List<Change> changes) {
        // The body holds subscriberAlias, serverInstanceId and a changes array whose items hold
        // entityClassName (the simple name), id, the change kind and a fields object mapping names
        // to text values.
        JsonObject body = new JsonObject();
        body.addProperty("subscriberAlias", subscriberAlias);
        body.addProperty("serverInstanceId", RestoServiceLocator.get(RestoEnvironment.class).getInstanceId().toString());
        JsonArray items = new JsonArray();
        for (Change change : changes) {
            JsonObject item = new JsonObject();
            item.addProperty("entityClassName", change.entityClassName);
            item.addProperty("id", change.id.toString());
            item.addProperty("change", change.kind);
            JsonObject fields = new JsonObject();
            change.fieldValues.forEach(fields::addProperty);
            item.add("fields", fields);
            items.add(item);
        }
        body.add("changes", items);
        return new Gson().toJson(body);
    }

    private void post(@NotNull String body) throws Exception {
        // A new client is built for every post, and its connection manager is shut down in
        // finally, so no connection outlives one attempt.
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeoutMillis);
        httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT,
                RestoServiceLocator.get(RestoProperties.class).getPushNotificationReadTimeoutMillis());
        HttpClient httpClient = RestoHttpClientUtil.newDefaultHttpClient(httpParams);
        try {
            HttpPost post = new HttpPost(subscriberUrl);
            // Only the MIME type of the subscription's media type is kept; the charset is always
            // UTF-8, whatever the media type names.
            post.setEntity(new StringEntity(body, ContentType.create(ContentType.parse(mediaType).getMimeType(), StandardCharsets.UTF_8)));
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            EntityUtils.consumeQuietly(response.getEntity());
            // Only 2xx counts as delivered; any other status throws, so sendChanges() treats it as
            // a failed attempt.
            if (statusCode < 200 || statusCode >= 300) {
                throw new IllegalStateException("Subscriber answered " + response.getStatusLine());
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    private static final class Change {
        private final String entityClassName;
        private final Guid id;
        private final String kind;
        private final Map<String, String> fieldValues;

        private Change(String entityClassName, Guid id, String kind, Map<String, String> fieldValues) {
            this.entityClassName = entityClassName;
            this.id = id;
            this.kind = kind;
            this.fieldValues = fieldValues;
        }
    }

    private static final class Registration {
        private final Class<? extends CachedEntity> cls;
        private final AbstractObjectEventListener<CachedEntity> listener;

        private Registration(Class<? extends CachedEntity> cls, AbstractObjectEventListener<CachedEntity> listener) {
            this.cls = cls;
            this.listener = listener;
        }
    }
}
