/*
 * Maps tokens through a supplied function and caches each result with a nanoTime stamp. When a
 * token first maps to a different value, a notification callback fires. A later lookup more than
 * 30 minutes after the stamp fires a reminder and refreshes the stamp. Callbacks run after the map
 * update, never inside it. Each lookup may also trigger a purge, at most one per hour, that drops
 * entries whose stamp is over an hour old. Identity mappings are cached but fire no callbacks and
 * are left out of the mappings snapshot.
 */
package resto.utils.log4j;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;
import resto.utils.Pair;

public class MappedTokensCache {

    /**
     * Each value holds the mapped token and the nanoTime when the entry was created or last
     * reminded; ordinary lookups do not move the stamp.
     */
    @NotNull
    private final Map<String, Pair<String, Long>> tokens = new ConcurrentHashMap<>();
    private final long tokenMappingNotificationInterval = 30L * DateUtils.NANOS_PER_MINUTE;

    /**
     * Serves both as the minimum gap between purges and as the maximum age of an entry that
     * survives a purge.
     */
    private final long tokensPurgeInterval = DateUtils.NANOS_PER_HOUR;
    @GuardedBy("lastOldTokensPurgeTimeReadWriteLock")
    private long lastOldTokensPurgeTime = System.nanoTime();
    private final ReadWriteLock lastOldTokensPurgeTimeReadWriteLock = new ReentrantReadWriteLock();

    @NotNull
    private final Function<String, String> mappingFunction;
    @NotNull
    private BiConsumer<String, String> mappingNotificationFunction = (longToken, shortenedToken) -> {
    };
    @NotNull
    private BiConsumer<String, String> mappingReminderFunction = (longToken, shortenedToken) -> {
    };

    /**
     * Both callbacks keep their no-op defaults, so nothing is notified until replaced.
     */
    private MappedTokensCache(@NotNull Function<String, String> mappingFunction) {
        this.mappingFunction = mappingFunction;
    }

    public MappedTokensCache(@NotNull Function<String, String> mappingFunction,
                             @Nullable BiConsumer<String, String> mappingNotificationFunction,
                             @Nullable BiConsumer<String, String> mappingReminderFunction) {
        this(mappingFunction);
        if (mappingNotificationFunction != null) {
            this.mappingNotificationFunction = mappingNotificationFunction;
        }
        if (mappingReminderFunction != null) {
            this.mappingReminderFunction = mappingReminderFunction;
        }
    }

    /**
     * Returns the mapped token and whether this call created the entry. For example, a token
     * created at minute 0 and looked up at minute 40 fires a reminder and gets stamp 40; a lookup
     * at minute 50 returns the cached value silently.
     */
    public @NotNull Pair<String, Boolean> compute(@NotNull String token) {
        AtomicReference<Runnable> loggingAction = new AtomicReference<>(null);
        AtomicReference<Boolean> isNewlyMapped = new AtomicReference<>();
        long now = System.nanoTime();
        // ConcurrentHashMap runs this function atomically once per call, so the flags set inside
        // it describe exactly this update.
        Pair<String, Long> entryValue = tokens.compute(token, (key, value) -> {
            isNewlyMapped.set(value == null);
            if (value == null) {
                String mappedToken = mappingFunction.apply(token);
                if (!token.equals(mappedToken)) {
                    loggingAction.set(() -> mappingNotificationFunction.accept(token, mappedToken));
                }
                return new Pair<>(mappedToken, now);
            } else if (now - value.getSecondStrict() > tokenMappingNotificationInterval) {
                String mappedToken = value.getFirst();
                if (!token.equals(mappedToken)) {
                    loggingAction.set(() -> mappingReminderFunction.accept(token, mappedToken));
                }
                return new Pair<>(mappedToken, now);
            } else {
                return value;
            }
        });
        // Notifications run outside of the map's compute call
        if (loggingAction.get() != null) {
            loggingAction.get().run();
        }
        purgeOldRequestTokens();
        return Pair.create(entryValue.getFirst(), isNewlyMapped.get());
    }

    private void purgeOldRequestTokens() {
        // tryLock skips the check entirely while another thread holds the write lock, so lookups
        // never wait behind a running purge.
        if (lastOldTokensPurgeTimeReadWriteLock.readLock().tryLock()) {
            long diff;
            try {
                diff = System.nanoTime() - lastOldTokensPurgeTime;
            } finally {
                lastOldTokensPurgeTimeReadWriteLock.readLock().unlock();
            }
            if (diff > tokensPurgeInterval) {
                lastOldTokensPurgeTimeReadWriteLock.writeLock().lock();
                try {
                    long now = System.nanoTime();
                    diff = now - lastOldTokensPurgeTime;
                    // Rechecked under the write lock so that, of several threads that saw an
                    // expired interval, only the first purges.
                    if (diff > tokensPurgeInterval) {
                        lastOldTokensPurgeTime = now;
                        // Removing entries while iterating is allowed on ConcurrentHashMap; an
                        // entry created at minute 0 and never reminded is removed by a purge at
                        // minute 61.
                        tokens.forEach((key, value) -> {
                            if (now - value.getSecondStrict() > tokensPurgeInterval) {
                                tokens.remove(key, value);
                            }
                        });
                    }
                } finally {
                    lastOldTokensPurgeTimeReadWriteLock.writeLock().unlock();
                }
            }
        }
    }

    /**
     * Builds a new map holding only tokens whose mapped value differs from the token.
     */
    public @NotNull Map<String, String> getCurrentMappings() {
        return tokens.entrySet().stream()
                .filter((e) -> !Objects.equals(e.getKey(), e.getValue().getFirst()))
                .collect(Collectors.toMap(Map.Entry::getKey, (e) -> e.getValue().getFirst()));
    }

    public void setMappingNotificationFunction(@NotNull BiConsumer<String, String> mappingNotificationFunction) {
        this.mappingNotificationFunction = mappingNotificationFunction;
    }

    public void setMappingReminderFunction(@NotNull BiConsumer<String, String> mappingReminderFunction) {
        this.mappingReminderFunction = mappingReminderFunction;
    }
}
