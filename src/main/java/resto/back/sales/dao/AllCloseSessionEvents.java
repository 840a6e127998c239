/*
 * Reads close-session events from the database through TypedCriteria queries for every service
 * context except AEM. Range and group searches match the event date against the interval, the
 * open-session searches match events with no close date, and the lookups match the session or its
 * id. Query lists are copied into HashSets, so entities equal under equals appear only once.
 */
package resto.back.sales.dao;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.config.Group;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSessionProperties;
import resto.front.ICafeSession;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;

@ServiceContext(RestoContexts.NOT_AEM)
public class AllCloseSessionEvents implements CloseSessionEventsDao {
  @UsesDB
  @Override
  public Set<CloseSessionEvent> searchByGroup(IntervalCriteria<Date> criteria, Group group) {
    // Both restrictions apply together, so an event must fall in the interval and also belong to
    // the group.
    return new HashSet<>(TypedCriteria.
        forClass(CloseSessionEvent.class).
        addAll(CloseSessionEvent.DATE.satisfies(criteria), CloseSessionEvent.GROUP.isEqualTo(group)).
        list());
  }

  @UsesDB
  @Override
  public Set<CloseSessionEvent> searchRange(IntervalCriteria<Date> criteria) {
    return new HashSet<>(TypedCriteria.
        forClass(CloseSessionEvent.class).
        add(CloseSessionEvent.DATE.satisfies(criteria)).
        list());
  }

  @UsesDB
  @NotNull
  @Override
  public Set<CloseSessionEvent> searchOpenRange(IntervalCriteria<Date> criteria) {
    // An event qualifies only if its open date satisfies the interval and its close date is null.
    // Open date is compared here, not the event date that searchRange uses.
    return new HashSet<>(TypedCriteria.
        forClass(CloseSessionEvent.class).
        addAll(
            CloseSessionEvent.OPEN_DATE.satisfies(criteria),
            CloseSessionEvent.CLOSE_DATE.isNull()
        ).
        list());
  }

  @UsesDB
  @NotNull
  @Override
  public Set<CloseSessionEvent> searchOpen() {
    return new HashSet<>(
        TypedCriteria.
            forClass(CloseSessionEvent.class).
            addAll(CloseSessionEvent.CLOSE_DATE.isNull()).
            list()
    );
  }

  @Nullable
  @Override
  public CloseSessionEvent findCloseSessionEvent(ICafeSession session) {
    return TypedCriteria.
        forClass(CloseSessionEvent.class).
        add(CloseSessionEvent.SESSION.isEqualTo(new CafeSessionProperties(session))).
        uniqueResult();
  }

  @Override
  public CloseSessionEvent getBySessionId(Guid sessionId) {
    return TypedCriteria.
        forClass(CloseSessionEvent.class).
        add(CloseSessionEvent.SESSION_ID.isEqualTo(sessionId)).
        uniqueResult();
  }

  @Override
  public Set<CloseSessionEvent> getBySessionIds(Collection<Guid> sessionIds) {
    // split1 gets the whole id collection and a query that restricts one part of it with isIn. It
    // returns a single List, which the HashSet below reduces to distinct events.
    List<CloseSessionEvent> closeSessionEvents = PropertyUtil.split1(sessionIds, sessionIdsPart ->
        TypedCriteria.forClass(CloseSessionEvent.class).
            add(CloseSessionEvent.SESSION_ID.isIn(sessionIdsPart)).
            list());
    return new HashSet<>(closeSessionEvents);
  }
}
