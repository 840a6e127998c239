/*
 * Answers close-session lookups in the AEM context from in-memory indexed views instead of
 * queries. The constructor registers three views with the memory entity manager: one keyed by the
 * session's group and dated by the event date, one keyed by session id, and one keyed by isOpen
 * and ordered by open date. Every search reads one of those views and copies the hits into a
 * HashSet. The nested loader is configured from the isDbLoadAllCloseSessionEvents property.
 */
package resto.back.sales.dao;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.sales.CloseSessionEvent;
import resto.config.Group;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.ICafeSession;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.collect.CollectionsUtil;

@ServiceContext(RestoContexts.AEM)
public class LoadedCloseSessionEvents implements CloseSessionEventsDao {
  /**
   * The view fields are declared further down, but their initializers run before this constructor
   * body, so the views registered here are already built.
   */
  public LoadedCloseSessionEvents(AbstractMemoryEntityManager em) {
    em.addIndexedView(CloseSessionEvent.class, indexByGroup);
    em.addIndexedView(CloseSessionEvent.class, indexBySessionId);
    em.addIndexedView(CloseSessionEvent.class, indexOpenSessions);
  }

  @Override
  public Set<CloseSessionEvent> searchByGroup(IntervalCriteria<Date> criteria, Group group) {
    return new HashSet<>(indexByGroup.searchRange(group, criteria));
  }

  @Override
  public Set<CloseSessionEvent> searchRange(IntervalCriteria<Date> criteria) {
    // searchRangeUnion takes no group, so it spans every group key in the view and matches only
    // the date interval.
    return new HashSet<>(indexByGroup.searchRangeUnion(criteria));
  }

  @NotNull
  @Override
  public Set<CloseSessionEvent> searchOpenRange(IntervalCriteria<Date> criteria) {
    // Key true selects the events that isOpen placed under true, limited to the interval.
    return new HashSet<>(indexOpenSessions.searchRange(true, criteria));
  }

  @NotNull
  @Override
  public Set<CloseSessionEvent> searchOpen() {
    return new HashSet<>(indexOpenSessions.getAll(true));
  }

  @Nullable
  @Override
  public CloseSessionEvent findCloseSessionEvent(ICafeSession session) {
    EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
    // Only the entity manager's current period is searched, so an event dated outside it is not
    // found here.
    IntervalCriteria<Date> currentCriteria = entityManager.getCurrentPeriod(true);

    // Walks the session's group and returns the first event whose session id equals the session's
    // id. It returns null when none matches.
    for (CloseSessionEvent e : searchByGroup(currentCriteria, session.getGroup())) {
      if (session.getId().equals(e.getSessionId()))
        return e;
    }

    return null;
  }

  @Override
  @Nullable
  public CloseSessionEvent getBySessionId(Guid sessionId) {
    // If the view holds several events for one session id, the first one it yields wins. With
    // none, the result is null.
    return CollectionsUtil.firstOrNull(indexBySessionId.getAll(sessionId));
  }

  @Override
  public Set<CloseSessionEvent> getBySessionIds(Collection<Guid> sessionId) {
    Set<CloseSessionEvent> result = new HashSet<>();
    // Each id is looked up separately and the hits are merged, so an event reached twice is kept
    // once.
    for (Guid id : sessionId)
      result.addAll(indexBySessionId.getAll(id));
    return result;
  }

  /**
   * -- FIELDS AND LOADERS ---------------------------------------------------
   */

  private final DefaultIndexedView<CloseSessionEvent, Group, Date, Guid> indexByGroup =
      DefaultIndexedView.createIndexedView(
          "CloseSessionEvent_group",
          event -> event.getSession() != null ? event.getSession().getGroup() : null,
          RestoEvent.FUNCTION_DATE,
          IndexHashingStrategy.EQUALITY);

  /**
   * Events with no session go under a null key, as in the group view.
   */
  private final DefaultIndexedView<CloseSessionEvent, Guid, Date, Guid> indexBySessionId =
      DefaultIndexedView.createIndexedView(
          "CloseSessionEvent_id",
          event -> event.getSession() != null ? event.getSessionId() : null,
          RestoEvent.FUNCTION_DATE,
          IndexHashingStrategy.EQUALITY);

  private final DefaultIndexedView<CloseSessionEvent, Boolean, Date, Guid> indexOpenSessions =
      new DefaultIndexedView<>(
          "CloseSessionEvent_isOpen",
          CloseSessionEvent::isOpen,
          IndexHashingStrategy.EQUALITY,
          session -> !session.isClosed(),
          Entity.FUNCTION_ID,
          Ordering.natural().<Guid>nullsFirst(),
          CloseSessionEvent::getOpenDate,
          Ordering.natural().nullsLast(),
          false);

  public static class CloseSessionEventsLoader extends RestoEventLoader<CloseSessionEvent> {
    protected CloseSessionEventsLoader() {
      super(RestoServiceLocator.get(RestoProperties.class).isDbLoadAllCloseSessionEvents());
    }
  }
}
