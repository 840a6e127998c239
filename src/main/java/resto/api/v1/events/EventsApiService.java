/*
 * Exposes the event journal over HTTP as XML: reading stored user events by time interval and
 * revision, listing cash sessions by operation day, describing event type metadata, and validating
 * and saving new events. Both read endpoints and the public Java method share one pipeline: the
 * time strings go through parseDate and then getEventsList, which queries the DAO and maps each
 * UserEvent to an Event DTO. The streamed variant opens its read-only Hibernate session inside the
 * lazily evaluated supplier and hands session closing to the response helper. Writes run inside a
 * revision-updating session, and every event passes type, attribute and mandatory-attribute checks
 * before it is saved.
 */
package resto.api.v1.events;

import com.google.common.base.Function;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Nullable;

import resto.api.DisplayableApiException;
import resto.api.RestoModuleId;
import resto.api.RestoPermissions;
import resto.api.util.LazyJaxbResponseHelper;
import resto.api.util.ObjectsMapper;
import resto.api.v1.department.CorporationApiService;
import resto.api.v1.department.dto.GroupDto;
import resto.api.v1.employees.EmployeesApiService;
import resto.api.v1.employees.dto.Employee;
import resto.api.v1.events.dto.Event;
import resto.api.v1.events.dto.EventAttribute;
import resto.api.v1.events.dto.EventMapper;
import resto.api.v1.events.dto.EventsList;
import resto.api.v1.events.dto.EventsRequestData;
import resto.api.v1.events.dto.Group;
import resto.api.v1.events.dto.GroupsList;
import resto.api.v1.events.dto.SessionInfo;
import resto.api.v1.events.dto.SessionInfoList;
import resto.api.v1.events.dto.Type;
import resto.api.v1.helper.EntityResolverHelper;
import resto.back.sales.SessionsService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionManager;
import resto.event.EventMetadata;
import resto.event.EventTypeMetadata;
import resto.event.EventsMetadata;
import resto.event.UserEvent;
import resto.event.dao.EventsDao;
import resto.front.CafeSessionInfo;
import resto.index.DateIntervalCriteria;
import resto.index.IntervalCriteria;
import resto.licensing.ModuleId;
import resto.permissions.Permission;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@Path("events")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@RestoModuleId(ModuleId.API_EVENTS)
@RestoPermissions(Permission.CAN_VIEW_TRANSACTIONS_JOURNAL)
public class EventsApiService {

    // The DAO and revision manager are looked up once, when the service instance is created, and
    // are shared by all of its read requests.
    private final EventsDao dao = RestoServiceLocator.get(EventsDao.class);
    private final RevisionManager revisionManager = RestoServiceLocator.get(RevisionManager.class);
    // The mapper is used in both directions: forward (UserEvent to Event) when reading the
    // journal, and createSecondary when echoing saved events back to the caller.
    private final ObjectsMapper<UserEvent, Event> objectsMapper = new EventMapper();

    private final LazyJaxbResponseHelper responseHelper = new LazyJaxbResponseHelper();


    // A missing from_rev becomes 0 under JAX-RS rules for primitive query parameters, so no
    // revision filter value is absent; type and order-number filters are passed as null.
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public InputStream getEvents(@QueryParam("from_time") String fromTimeStr,
                             @QueryParam("to_time") String toTimeStr,
                             @QueryParam("from_rev") int fromRevision) {

        return getStreamJournalEvents(fromTimeStr, toTimeStr, fromRevision, null, null);
    }

    @POST
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public InputStream getEvents(@QueryParam("from_time") String fromTimeStr,
                             @QueryParam("to_time") String toTimeStr,
                             @QueryParam("from_rev") int fromRevision,
                             EventsRequestData requestData) {

        // The request body narrows the result to the given event type ids and order numbers; the
        // time and revision parameters behave exactly as in the GET variant.
        return getStreamJournalEvents(fromTimeStr, toTimeStr, fromRevision, requestData.getEventIds(), requestData.getOrderNums());
    }

    @SuppressWarnings("unused")
    @GET
    @Path("metadata")
    @Produces(MediaType.APPLICATION_XML)
    public static GroupsList getEventsMetadata() {
        // Returns every group from GroupsMetadataLoader without filtering; the POST overload
        // builds its filtered answer on top of this result.
        final GroupsList groupsList = new GroupsList();
        groupsList.setGroups(GroupsMetadataLoader.getGroup());
        return groupsList;
    }

    @SuppressWarnings("unused")
    @POST
    @Path("metadata")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public static GroupsList getEventsMetadata(final EventsRequestData requestData) {
        final GroupsList result = new GroupsList();

        // Extracts a group's type ids so the filter below can test whether the group shares at
        // least one id with the request.
        final Function<Group, Collection<String>> typeIdsFunc = group -> group.getTypes().stream()
                .map(Type::getId)
                .collect(Collectors.toList());

        // A group is kept only if one of its types was requested, and it is rebuilt with just the
        // requested types; e.g. a group with types A, B and C and a request for [B] yields a copy
        // of that group holding only B, while groups without a match are dropped.
        result.setGroups(
                getEventsMetadata().getGroups().stream()
                        .filter(g -> CollectionUtils.containsAny(requestData.getEventIds(), typeIdsFunc.apply(g)))
                        .map(g -> {
                            // A new Group is built instead of trimming g, so the types of the
                            // loader's group objects are left as they were.
                            final Group group = new Group();
                            group.setId(g.getId());
                            group.setName(g.getName());
                            group.setTypes(
                                    g.getTypes().stream()
                                            .filter(t -> requestData.getEventIds().contains(t.getId()))
                                            .collect(Collectors.<Type>toList())
                            );
                            return group;
                        })
                        .collect(Collectors.<Group>toList())
        );
        return result;
    }


    @GET
    @Path("sessions")
    @Produces(MediaType.APPLICATION_XML)
    public SessionInfoList getSessionInfoList(@QueryParam("from_time") String fromTimeStr,
                                              @QueryParam("to_time") String toTimeStr) {
        try {
            // Both bounds fall back to the current day: a missing or unparseable from_time already
            // becomes today inside parseDate, and a missing to_time becomes null there and is
            // replaced by today here, so a request with no parameters lists only today's sessions.
            Date dateFrom = parseDate(fromTimeStr, true);
            final LocalDate fromDay = dateFrom == null ? LocalDate.now() : DateUtils.toLocalDate(dateFrom);
            Date dateTo = parseDate(toTimeStr, false);
            final LocalDate toDay = dateTo == null ? LocalDate.now() : DateUtils.toLocalDate(dateTo);
            // Created once per request and reused for every session's manager lookup in the
            // mapping below.
            EmployeesApiService employeesApiService = new EmployeesApiService();
            return HibernateSession.execReadonly(() -> {
                SessionInfoList result = new SessionInfoList();

                // Sessions are selected by operation day, so any time-of-day part of the parsed
                // bounds is discarded by the LocalDate conversion.
                final List<CafeSessionInfo> sessionInfos = SessionsService.getSessionsByOperDay(fromDay, toDay);
                result.setSessions(
                        sessionInfos.stream().map(si -> {
                            SessionInfo sessionInfo = new SessionInfo();
                            sessionInfo.setSessionId(si.getSessionId().toUUID());
                            sessionInfo.setOperationDay(si.getOperationDay());
                            sessionInfo.setCashNumber(si.getCashNumber());
                            sessionInfo.setNumber(si.getNumber());
                            sessionInfo.setOpenDate(si.getOpenDate());
                            sessionInfo.setCloseDate(si.getCloseDate());
                            // Each session triggers a separate employee lookup by the manager's
                            // id, so the cost grows with the number of sessions returned.
                            sessionInfo.setManager(employeesApiService.getById(si.getManager().getId().toUUID()));
                            return sessionInfo;
                        }).collect(Collectors.<SessionInfo>toList())
                );

                return result;
            });
        } finally {
            // Runs even when parsing or the query throws, so the Hibernate session is closed on
            // every path out of this method.
            HibernateSession.close();
        }
    }


    @SuppressWarnings("WeakerAccess")
    public EventsList getJournalEvents(String fromTimeStr, String toTimeStr, int fromRevision, Collection<String> userEvents, @Nullable Collection<String> orderNums) {
            final Date fromTime = parseDate(fromTimeStr, true);
            final Date toTime = parseDate(toTimeStr, false);
            return HibernateSession.execReadonly(() -> getEventsList(fromRevision, userEvents, orderNums, fromTime, toTime));
    }

    @SuppressWarnings("WeakerAccess")
    public List<Employee> getEmployees(Collection<UUID> userIds) {
        EmployeesApiService employeesApiService = new EmployeesApiService();
        // One lookup per id, in input order; duplicate ids give duplicate entries and an empty
        // collection gives an empty list.
        return userIds.stream().map(employeesApiService::getById).collect(Collectors.toList());
    }

    @SuppressWarnings("WeakerAccess")
    public List<GroupDto> getGroups(Collection<UUID> groupIds) {
        CorporationApiService corporationApiService = new CorporationApiService();
        // Like getEmployees: one group lookup per id, keeping input order and duplicates.
        return groupIds.stream().map(corporationApiService::getGroupById).collect(Collectors.toList());
    }

    private InputStream getStreamJournalEvents(String fromTimeStr, String toTimeStr, int fromRevision, @Nullable Collection<String> userEvents, @Nullable Collection<String> orderNums) {
        // Dates are parsed eagerly, before the response helper runs the supplier, while the DAO
        // query itself happens only when the helper invokes it.
        final Date fromTime = parseDate(fromTimeStr, true);
        final Date toTime = parseDate(toTimeStr, false);

        return responseHelper.getResponseStream(() -> {
            // The session is opened inside the supplier rather than here, so it belongs to
            // whatever code runs the supplier, and HibernateSession::close is passed alongside for
            // the helper to call.
            HibernateSession.openReadonly();
            return getEventsList(fromRevision, userEvents, orderNums, fromTime, toTime);
        }, HibernateSession::close);
    }

    @Nullable
    private Date parseDate(@Nullable String dateString, boolean startDate) {
        // A null string, or a string that parseSafe cannot read with the ISO date-time pattern,
        // both lead to the default below instead of an error.
        final Date date = dateString == null ? null : DateUtils.parseSafe(dateString, DateUtils.DATETIME_ISO_FORMAT.getPattern());
        // Start bounds default to the Date for today's LocalDate, so an omitted from_time limits
        // the query to today onward; end bounds default to null, meaning no upper limit.
        final Date defaultValue = startDate ? DateUtils.toDate(LocalDate.now()) : null;
        return date == null ? defaultValue : date;
    }

    private EventsList getEventsList(int fromRevision, @Nullable Collection<String> userEvents, @Nullable Collection<String> orderNums, Date fromTime, Date toTime) {
        final DateIntervalCriteria searchInterval = new DateIntervalCriteria(
                fromTime,
                toTime
        );

        final Iterator<UserEvent> events = dao.getEvents(searchInterval, fromRevision, userEvents, orderNums);

        final EventsList eventsList = new EventsList();
        // Open-ended requests report the last fully committed revision
        if (toTime == null) {
            // With a minimum uncommitted revision of 120 the reported revision is 119, which
            // callers can pass back as from_rev on their next poll.
            eventsList.setRevision(revisionManager.getMinUncommittedRevision() - 1);
        }

        final Function<UserEvent, Event> mapper = objectsMapper.asForwardConvertFunction();

        // The DAO iterator is wrapped in an ordered, sequential stream, so the DAO's order is kept
        // and every event is read into memory before the list is returned.
        eventsList.setEvents(
                StreamSupport.stream(
                        Spliterators.spliteratorUnknownSize(events, Spliterator.ORDERED),
                        false
                )
                        .map(mapper::apply)
                        .collect(Collectors.<Event>toList())
        );

        return eventsList;
    }

    @POST
    @Path("add")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public EventsList addEvents(EventsList eventsList) {
        // The whole batch runs in one revision-updating session; an exception from any event stops
        // the remaining ones from being processed.
        return HibernateSession.execAndUpdateRevision(
                () -> validateAndSave(eventsList.getEvents())
        );
    }


    private EventsList validateAndSave(Collection<Event> events) {
        // Each event is validated and saved first and only then mapped back, so the returned DTOs
        // reflect the stored UserEvent objects rather than the raw input.
        List<Event> result = events.stream()
                .map(EventsApiService::validateAndSave)
                .map(objectsMapper::createSecondary)
                .collect(Collectors.toList());
        EventsList eventsList = new EventsList();
        eventsList.setEvents(result);
        return eventsList;
    }

    private static UserEvent validateAndSave(Event event) {
        @Nullable String eventType = event.getType();
        // A null or empty type is rejected before anything is resolved or saved.
        if (eventType == null || eventType.isEmpty()) {
            throw new DisplayableApiException("Empty event type.");
        }

        UserEvent userEvent = new UserEvent(event.getType(), event.getDate());

        // The department is resolved from the event's department code before any attributes are
        // checked, so it is looked up even for events later rejected.
        DepartmentEntity departmentEntity = EntityResolverHelper.resolveDepartmentByCode(event.getDepartmentId());

        userEvent.setDepartment(departmentEntity);

        EventTypeMetadata eventTypeMetadata = RestoServiceLocator.get(EventsMetadata.class)
                .getEventType(event.getType());
        // An event type without metadata is accepted with no mandatory attributes; otherwise the
        // ids of the mandatory attributes form a set that is shrunk as attributes are found.
        Set<String> mandatoryAttrs = eventTypeMetadata == null ? Collections.<String>emptySet()
                : eventTypeMetadata.getMandatoryAttributes().stream()
                    .map(EventMetadata::getId)
                    .collect(Collectors.<String>toSet());

        // Grouping by name is what reveals duplicate attribute names, which the loop below
        // rejects.
        Map<String, List<EventAttribute>> eventAttrs = event.getAttributes().stream()
                .collect(Collectors.groupingBy(EventAttribute::getName));

        for (Map.Entry<String, List<EventAttribute>> entry : eventAttrs.entrySet()) {
            String attrName = entry.getKey();
            List<EventAttribute> values = entry.getValue();
            // Two attributes with the same name fail the whole event, even when their values are
            // identical.
            if (values.size() > 1) {
                final String message = String.format("Several attributes have the same name for event type '%s': '%s'.",
                        event.getType(),
                        attrName);
                throw new DisplayableApiException(message);
            } else {
                EventAttribute eventAttr = values.get(0);

                String attrValue = eventAttr.getValue();
                if (attrValue == null) {
                    final String message = String.format("Attribute value is not specified for event type '%s' and attribute '%s'",
                            event.getType(),
                            attrName);
                    throw new DisplayableApiException(message);
                }

                // Marks the attribute as supplied; removing a name that is not mandatory has no
                // effect.
                mandatoryAttrs.remove(attrName);
                userEvent.setAttribute(attrName, createAttrValue(attrName, eventAttr.getType(), eventAttr.getValue()));
            }
        }

        // Any names left over were required but missing; e.g. with mandatory {a, b} and only a
        // supplied, the message lists [b].
        if (!mandatoryAttrs.isEmpty()) {
            final String message = String.format("Mandatory attribute(s) expected but not specified for event type '%s': %s",
                    event.getType(),
                    mandatoryAttrs);
            throw new DisplayableApiException(message);
        }

        // Saving happens only after every check has passed, so a rejected event is never handed to
        // the session.
        HibernateSession.get().save(userEvent);
        return userEvent;
    }

    // Converts the textual value into the Java type named by attrType; checks run in fixed order
    // (String, Date, Number, Boolean, Guid, CachedEntity), and the first assignable match wins.
    private static Object createAttrValue(String attrName, String attrType, String attrValue) {
        if (attrType == null) {
            final String message = String.format("Cannot create event attribute '%s': attribute type is null.",
                    attrName);
            throw new DisplayableApiException(message);
        }

        // An unresolvable type name gives null and falls through to the unknown-type error at the
        // end, as does any class that matches none of the branches.
        Class<?> clazz = RestoServiceLocator.get(ClassResolver.class).forNameNonStrict(attrType);
        if (clazz != null) {
            if (String.class.isAssignableFrom(clazz)) {
                return attrValue;
            } else if (Date.class.isAssignableFrom(clazz)) {
                return createDate(attrName, attrValue);
            } else if (Number.class.isAssignableFrom(clazz)) {
                // Every Number type is stored as a BigDecimal, whatever subclass was named; for
                // example type Integer with value "12.5" yields BigDecimal 12.5.
                return createBigDecimal(attrName, attrValue);
            } else if (Boolean.class.isAssignableFrom(clazz)) {
                // Booleans are transmitted as 0 / 1
                BigDecimal value = createBigDecimal(attrName, attrValue);
                // Only values equal to zero or one are accepted, so "1" gives TRUE while "2" or
                // "yes" ends in the boolean-format error below.
                if (DecimalUtils.areEqual(BigDecimal.ZERO, value)) {
                    return Boolean.FALSE;
                } else if (DecimalUtils.areEqual(BigDecimal.ONE, value)) {
                    return Boolean.TRUE;
                }

                final String message = String.format("Cannot create event attribute '%s': unknown boolean format.",
                        attrName);
                throw new DisplayableApiException(message);
            } else if (Guid.class.isAssignableFrom(clazz)) {
                return createGuid(attrName, attrValue);
            } else if (CachedEntity.class.isAssignableFrom(clazz)) {
                // The value must first parse as a Guid; the entity is then looked up through
                // EntityResolverHelper by that id and the class named in the request.
                Guid entityId = createGuid(attrName, attrValue);
                return EntityResolverHelper.resolveCachedEntity(
                        (Class<? extends CachedEntity>) clazz,
                        entityId);
            }
        }

        final String message = String.format("Cannot create event attribute '%s': unknown attribute type '%s'.",
                attrName,
                attrType);
        throw new DisplayableApiException(message);
    }

    private static Date createDate(String attrName, String attrValue) {
        try {
            // Attribute dates must match the ISO date-time pattern; unlike parseDate there is no
            // fallback, and a ParseException becomes a user-facing error.
            return DateUtils.parse(attrValue, DateUtils.DATETIME_ISO_FORMAT.getPattern());
        } catch (ParseException e) {
            final String message = String.format("Cannot create event attribute '%s': unknown date format.",
                    attrName);
            throw new DisplayableApiException(message, e);
        }
    }

    private static BigDecimal createBigDecimal(String attrName, String attrValue) {
        try {
            // Any text BigDecimal accepts is allowed, including exponent notation such as "1E+3";
            // anything else is reported with the original exception kept as the cause.
            return new BigDecimal(attrValue);
        } catch (NumberFormatException e) {
            final String message = String.format("Cannot create event attribute '%s': unknown number format.",
                    attrName);
            throw new DisplayableApiException(message, e);
        }
    }

    private static Guid createGuid(String attrName, String attrValue) {
        try {
            // Every exception from Guid.parseUUID, not just a format error, is turned into the
            // same user-facing message with the cause attached.
            return Guid.parseUUID(attrValue);
        } catch (Exception e) {
            final String message = String.format("Cannot create event attribute '%s': unknown guid format.",
                    attrName);
            throw new DisplayableApiException(message, e);
        }
    }
}
