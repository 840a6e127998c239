/*
 * Exposes cash shifts over REST. One endpoint lists close-session events by open-date range with
 * department, group, status and revision filters. The other two fetch a single shift by id and the
 * closed-session document of a shift. Department and group ids are matched against all loaded
 * entities in memory. Events are queried inside a read-only Hibernate call, and the revision and
 * status filters are then applied to the returned events in Java.
 */
package resto.api.v2.closedSessions;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import resto.DisplayableException;
import resto.api.DisplayableApiException;
import resto.api.util.media.DateProvider;
import resto.api.v2.closedSessions.dto.ClosedSessionDocumentDto;
import resto.api.v2.closedSessions.dto.SessionDto;
import resto.api.v2.closedSessions.dto.SessionStatusDto;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.SessionsService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.index.BoundedInterval;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.web.EventsService;

/**
 * Сервис получения доменных объектов "Кассовая смена"
 *
 */
@Path("v2/cashshifts")
@Produces("application/json; charset=UTF-8")
@Consumes({"application/xml", "application/json"})
public class SessionsExportApiService {


    /**
     * Получить данные из таблицы событий закрытия сессий по параметрам
     *
     * @param openDateFrom     начало временного диапазона сессий
     * @param openDateTo       конец временного диапазона сессий
     * @param departmentFilter фильтр заведений
     * @param groupFilter      фильтр групп
	 * @param status           статус
	 * @param revisionFrom     начальная ревизия
     * @return список сессий
     */
    @GET
    @Path("list")
    public Collection<SessionDto> getAll(
            @QueryParam("openDateFrom") String openDateFrom,
            @QueryParam("openDateTo") String openDateTo,
            @QueryParam("departmentId") List<UUID> departmentFilter,
            @QueryParam("groupId") List<UUID> groupFilter,
			@QueryParam("status") String status,
			@QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {

        final BoundedInterval<Date> openDateRange = DateProvider.parseBizDaysCriteria(openDateFrom, openDateTo);

		// The date range is parsed before this check, so an invalid date is reported ahead of a
		// missing status.
		if (status == null) {
			throw new DisplayableException(LocalizationUtil.getMessage(RestoServerErrors.Error_empty_parameter, "status"));
		}

        final SessionStatusDto sessionStatus = SessionStatusDto.convertStatus(status);

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // An absent or empty id list becomes null, which is the value passed to the query for no
        // department filter. A non-empty list keeps only the entities whose ids appear in it, so
        // unknown ids are dropped. If no id matches, the query gets an empty collection, not null.
        final Collection<DepartmentEntity> departments = departmentFilter.isEmpty() ? null : entityManager.getAll(DepartmentEntity.class).stream()
                .filter(d -> departmentFilter.contains(Guid.toUUID(d.getId())))
                .collect(Collectors.toList());

        final Collection<Group> groups = groupFilter.isEmpty() ? null : entityManager.getAll(Group.class).stream()
                .filter(g -> groupFilter.contains(Guid.toUUID(g.getId())))
                .collect(Collectors.toList());

        // The query receives the day before the range end. The end is converted to a LocalDate,
        // one day is subtracted, and the result is turned back into a Date. For example, an end on
        // the 11th is passed as the 10th.
        final Date openDateTo2 = DateUtils.toDate(DateUtils.toLocalDate(openDateRange.getTo()).minusDays(1));

        Collection<CloseSessionEvent> sessionEvents = HibernateSession.execReadonly(() -> EventsService.getCloseSessionEvents(
                openDateRange.getFrom(), openDateTo2, groups, departments));

        // The comparison is strict. With the default of -1, events of revision 0 and above pass,
        // and revisionFrom 5 keeps revisions 6 and above.
        return sessionEvents.stream()
            .filter(sessionEvent -> sessionEvent.getRevision() > revisionFrom)
			.filter(SessionStatusDto.hasStatus(sessionStatus))
            .map(SessionDto::new)
            .collect(Collectors.toList());
	}

    @GET
    @Path("byId/{sessionId}")
    public SessionDto getSessionById(@PathParam("sessionId") UUID sessionId) {
        CloseSessionEvent session =
            HibernateSession.exec(() ->EventsService.getCloseEventBySessionId(Guid.fromUUID(sessionId)));
        // A missing shift produces a localized not-found error that carries the requested id.
        if (session == null)
            throw DisplayableException.error(RestoServerErrors.SalesData_sessions_not_found_by_id, sessionId);

        return new SessionDto(session);
    }

    @GET
    @Path("closedSessionDocument/{sessionId}")
    public ClosedSessionDocumentDto getClosedDocumentById(@PathParam("sessionId") UUID sessionId) {
        // The event lookup and the document load share one exec call. A missing event, or an event
        // without a session, fails with the same messages the payments service uses.
        final ClosedSessionDocument closedSessionDocument = HibernateSession.exec(() -> {
            final CloseSessionEvent event = EventsService.getCloseEventBySessionId(Guid.fromUUID(sessionId));
			if (event == null) {
				throw new DisplayableApiException(String.format("Cash shift not found: %s", sessionId));
			}
            if (event.getSession() != null)
                return SessionsService.getClosedSessionDocument(event.getSession());

            throw new DisplayableApiException(
                    String.format("Cafe session property is empty for close session event: %s", event.getId()));
        });

        // The document is converted to its DTO after the exec call has returned.
        return new ClosedSessionDocumentDto(closedSessionDocument);
    }

}
