/*
 * Stores session time limits as a cached persisted entity. It holds a map from role to maximum
 * session length in seconds and a separate limit for all roles, which defaults to 24 hours (86400
 * seconds). Each setter wraps its change in updating() and update() so the persistence layer sees
 * it. The copy constructor builds a second object with the same id and the same field values.
 */
package resto.front;

import com.google.common.collect.Maps;

import java.time.Duration;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Настройки для сессий.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class FrontSessionsProperties extends PersistedEntity {

    /**
     * Максимальное время сессии в секундах для кажой роли.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Role, Long> maximumSessionDurationForRole = Maps.newHashMap();

    /**
     * Максимальное время сессии в секундах для всех ролей
     */
    @Updatable
    @DefaultNumber(60 * 60 * 24)
    private long maximumSessionDuration = Duration.ofHours(24).toSeconds();

    @ConstructorWithoutArgs(publicInSharp = true)
    public FrontSessionsProperties() {
        // Each call to the no-argument constructor takes a new id from Guid.next().
        super(Guid.next());
    }

    public FrontSessionsProperties(@org.jetbrains.annotations.NotNull FrontSessionsProperties sessionsProperties) {
        // The copy keeps the source's id, so both objects stand for the same entity. The map
        // reference is assigned, not copied, so edits made through one object's map also show in
        // the other.
        super(sessionsProperties.getId());

        maximumSessionDuration = sessionsProperties.maximumSessionDuration;
        maximumSessionDurationForRole = sessionsProperties.maximumSessionDurationForRole;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Role, Long> getMaximumSessionDurationForRole() {
        return maximumSessionDurationForRole;
    }

    public void setMaximumSessionDurationForRole(
            @org.jetbrains.annotations.NotNull Map<Role, Long> maximumSessionDurationForRole) {
        // updating() must run before the field changes and update() after it;
        // setMaximumSessionDuration keeps the same order.
        updating();
        this.maximumSessionDurationForRole = maximumSessionDurationForRole;
        update();
    }

    public long getMaximumSessionDuration() {
        return maximumSessionDuration;
    }

    /**
     * The value is in seconds and is stored as given; zero or negative values are not checked
     * here.
     */
    public void setMaximumSessionDuration(long maximumSessionDuration) {
        updating();
        this.maximumSessionDuration = maximumSessionDuration;
        update();
    }
}
