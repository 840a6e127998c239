/*
 * Looks up close-session events: by date range, by the session's group, the sessions still open,
 * and by session. Served from the in-memory indexes in the AEM context (LoadedCloseSessionEvents)
 * and from the database elsewhere (AllCloseSessionEvents).
 */
package resto.back.sales.dao;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.config.Group;
import resto.db.Guid;
import resto.front.ICafeSession;
import resto.index.IntervalCriteria;

public interface CloseSessionEventsDao {

    /**
     * Events of the group's sessions whose date lies in the interval.
     */
    Set<CloseSessionEvent> searchByGroup(IntervalCriteria<Date> criteria, Group group);

    /**
     * Events whose date lies in the interval.
     */
    Set<CloseSessionEvent> searchRange(IntervalCriteria<Date> criteria);

    /**
     * Events of sessions not closed yet, opened within the interval.
     */
    @NotNull
    Set<CloseSessionEvent> searchOpenRange(IntervalCriteria<Date> criteria);

    /**
     * Events of every session not closed yet.
     */
    @NotNull
    Set<CloseSessionEvent> searchOpen();

    @Nullable
    CloseSessionEvent findCloseSessionEvent(ICafeSession session);

    @Nullable
    CloseSessionEvent getBySessionId(Guid sessionId);

    Set<CloseSessionEvent> getBySessionIds(Collection<Guid> sessionIds);
}
