/*
 * Runs the notifiers of the push subscribers: at start one for every stored subscription that is
 * active (when push notifications are enabled), and later one for each new or changed
 * subscription. Each notifier posts its collected changes once per its subscription's period on
 * the manager's own thread. Unsubscribing stops the notifier and removes the subscription, or,
 * when forced by the server, disables it.
 */
package resto.push;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.push.configuration.PushSubscriberConfiguration;
import resto.push.configuration.PushSubscriberConfigurationDao;
import resto.utils.log4j.RestoLogger;

public class PushNotificationManager implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Map<String, PushSubscriberNotifier> notifiers = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> schedules = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PushNotificationManager");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void initialize() {
        if (!RestoServiceLocator.get(RestoProperties.class).isPushManagerEnabled()) {
            return;
        }
        for (PushSubscriberConfiguration configuration : RestoServiceLocator.get(PushSubscriberConfigurationDao.class).getActiveConfigurations()) {
            try {
                subscribe(configuration);
            } catch (RuntimeException e) {
                LOG.info(String.format("Push subscriber %s failed to start: %s", configuration.getSubscriberAlias(), e));
            }
        }
    }

    /**
     * Starts (or restarts with the new settings) the notifier of the subscription.
     */
    public synchronized void subscribe(@NotNull PushSubscriberConfiguration configuration) {
        String alias = configuration.getSubscriberAlias();
        stopNotifier(alias, NotifierStatus.STOPPED);
        PushSubscriberNotifier notifier = new PushSubscriberNotifier(configuration);
        notifier.start();
        notifiers.put(alias, notifier);
        if (notifier.getStatus() == NotifierStatus.RUNNING) {
            long periodSec = Math.max(1, configuration.getNotificationPeriodSec());
            schedules.put(alias, scheduler.scheduleWithFixedDelay(notifier::sendChanges, periodSec, periodSec, TimeUnit.SECONDS));
        }
        LOG.info(String.format("Push subscriber %s is %s", alias, notifier.getStatus()));
    }

    /**
     * Stops the notifier of the alias and removes its subscription or, when forced, disables it.
     * Returns the stopped notifier, or null when the alias has none.
     */
    @Nullable
    public synchronized PushSubscriberNotifier unsubscribe(@NotNull String subscriberAlias, boolean forced) {
        PushSubscriberNotifier notifier = stopNotifier(subscriberAlias, forced ? NotifierStatus.FORCED_DISABLED : NotifierStatus.STOPPED);
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            PushSubscriberConfiguration configuration =
                    RestoServiceLocator.get(PushSubscriberConfigurationDao.class).getConfigurationByAlias(subscriberAlias);
            if (configuration != null) {
                if (forced) {
                    configuration.setForcedDisabled(true);
                } else {
                    configuration.setDeleted(true);
                }
            }
        });
        return notifier;
    }

    @NotNull
    public Map<String, PushSubscriberNotifier> getNotifiers() {
        return Collections.unmodifiableMap(notifiers);
    }

    @Nullable
    public PushSubscriberNotifier getNotifierByAlias(@NotNull String subscriberAlias) {
        return notifiers.get(subscriberAlias);
    }

    @Nullable
    private PushSubscriberNotifier stopNotifier(@NotNull String subscriberAlias, @NotNull NotifierStatus status) {
        ScheduledFuture<?> schedule = schedules.remove(subscriberAlias);
        if (schedule != null) {
            schedule.cancel(false);
        }
        PushSubscriberNotifier notifier = notifiers.remove(subscriberAlias);
        if (notifier != null) {
            notifier.stop(status);
        }
        return notifier;
    }
}
