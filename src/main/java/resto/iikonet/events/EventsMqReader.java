/*
 * Answers message-queue commands for the "events" service by matching the command name without
 * regard to case and routing it to one of three handlers. Each handler parses the JSON body into
 * an EventsRequest with Jackson and queries EventsApiService. It then serializes the result with
 * Gson into an EventsResponse made of two strings. IOException from parsing or the service is
 * rethrown as IikoBizRequestProcessException. A null or empty body ends in
 * IllegalArgumentException before any service call.
 */
package resto.iikonet.events;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.api.JacksonContextResolver;
import resto.api.v1.department.dto.GroupDto;
import resto.api.v1.dto.IdName;
import resto.api.v1.employees.dto.Employee;
import resto.api.v1.events.EventsApiService;
import resto.api.v1.events.dto.EventAttribute;
import resto.api.v1.events.dto.EventsList;
import resto.api.v1.events.dto.EventsRequestData;
import resto.api.v1.events.dto.SessionInfoList;
import resto.config.Group;
import resto.front.User;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.IIikoBizMqRequestProcessor;
import resto.iikonet.IikoBizCommand;
import resto.iikonet.IikoBizMqReader;

public class EventsMqReader implements IIikoBizMqRequestProcessor {

    /**
     * Command names are compared with equalsIgnoreCase, so "GETEVENTS" or "getevents" select the
     * same handler as "getEvents".
     */
    private static final String CMD_GET_EVENTS = "getEvents";

    private static final String CMD_GET_METADATA_EVENTS = "getEventsMetadata";

    private static final String CMD_GET_SESSIONS = "getSessions";

    /**
     * Jackson is used only to read request bodies; all response JSON is produced by gson instead.
     */
    private ObjectMapper objectMapper;

    @NotNull
    private final Gson gson;

    /**
     * The date format is passed to IikoBizMqReader.createGson, so it shapes how dates appear in
     * every response this reader builds.
     */
    protected EventsMqReader(@NotNull String dateFormat) {
        this.objectMapper = JacksonContextResolver.createMapper(false);
        this.gson = IikoBizMqReader.createGson(dateFormat);
    }

    @Override
    public boolean isEnabledForChain() {
        return false;
    }

    @Override
    public String getServiceName() {
        return "events";
    }

    @Override
    public Object onRabbitMqMessage(@NotNull IikoBizCommand command) {
        if (CMD_GET_EVENTS.equalsIgnoreCase(command.getCommand())) {
            return this.getEventsResponse(command.getBody());
        } else if (CMD_GET_METADATA_EVENTS.equalsIgnoreCase(command.getCommand())) {
            return this.getMetadataEventsResponse(command.getBody());
        } else if (CMD_GET_SESSIONS.equalsIgnoreCase(command.getCommand())) {
            return this.getSessionsResponse(command.getBody());
        }

        throw new IikoBizRequestProcessException("Unknown events command: " + command.getCommand());
    }

    /**
     * Uses only the request's date range, and leaves info as an empty string because no names are
     * resolved for sessions.
     */
    private Object getSessionsResponse(String body) {
        try {
            EventsRequest er = this.convertToEventsRequest(body);
            EventsApiService service = new EventsApiService();
            SessionInfoList list = service.getSessionInfoList(er.getDateFromAsStr(), er.getDateToAsStr());

            return new EventsResponse(gson.toJson(list.getSessions()), "");
        } catch (IOException e) {
            throw new IikoBizRequestProcessException(e);
        }
    }

    /**
     * Only the requested metadata fields matter here; the date range and revision in the body are
     * parsed but not used, and the call is static, so no service instance is created.
     */
    private Object getMetadataEventsResponse(String body) {
        try {
            EventsRequest er = this.convertToEventsRequest(body);

            EventsRequestData requestData = new EventsRequestData();
            requestData.setEvents(er.getMetadataFields());

            return new EventsResponse(gson.toJson(EventsApiService.getEventsMetadata(requestData)), "");
        } catch (IOException e) {
            throw new IikoBizRequestProcessException(e);
        }
    }

    /**
     * Filters the journal by date range, starting revision, metadata fields and order numbers. It
     * then adds names for employees and groups that the events mention.
     */
    private Object getEventsResponse(String body) {
        try {
            EventsRequest er = this.convertToEventsRequest(body);

            EventsApiService service = new EventsApiService();
            EventsList events = service.getJournalEvents(er.getDateFromAsStr(), er.getDateToAsStr(),
                    er.getFromRevision(), er.getMetadataFields(), er.getOrderNums());

            // Resolve referenced employees and groups so the response carries their names
            String simpleName = User.class.getSimpleName();
            // Keeps attributes typed with User's simple name whose value parses as a UUID, so an
            // attribute typed "User" with value "abc" is skipped rather than failing the later
            // UUID.fromString.
            List<EventAttribute> employeeAttributes = events.getEvents().stream()
                    .flatMap(s -> s.getAttributes().stream())
                    .filter(a -> simpleName.equals(a.getType()) && this.isUUID(a.getValue()))
                    .collect(Collectors.toList());
            // distinct() makes each employee id requested once even when it appears in many events
            // or attributes.
            List<Employee> employees = service.getEmployees(employeeAttributes.stream().
                    map(a -> UUID.fromString(a.getValue())).distinct().collect(Collectors.toList()));

            // Same filter as for employees but matched against Group's simple name, feeding the
            // group lookup below.
            List<EventAttribute> groupAttributes = events.getEvents().stream()
                    .flatMap(s -> s.getAttributes().stream())
                    .filter(a -> Group.class.getSimpleName().equals(a.getType()) && this.isUUID(a.getValue()))
                    .collect(Collectors.toList());
            List<GroupDto> groups = service.getGroups(groupAttributes.stream().
                    map(a -> UUID.fromString(a.getValue())).distinct().collect(Collectors.toList()));


            // Employees are added before groups, and both lists fit into List<IdName>, so info
            // holds one flat list of id/name entries.
            List<IdName> info = Lists.newArrayList();
            info.addAll(employees);
            info.addAll(groups);

            // data carries the raw events and info carries the resolved names, both as separate
            // JSON strings.
            return new EventsResponse(gson.toJson(events.getEvents()), gson.toJson(info));
        } catch (IOException e) {
            throw new IikoBizRequestProcessException(e);
        }
    }

    /**
     * Catches every exception, including the one UUID.fromString throws for null, so a null or
     * malformed value simply yields false.
     */
    private boolean isUUID(String string) {
        try {
            UUID.fromString(string);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The empty-body IllegalArgumentException is not an IOException, so it escapes the handlers'
     * catch blocks unwrapped, whereas Jackson parse failures are wrapped.
     */
    private EventsRequest convertToEventsRequest(String body) throws IOException {
        if (StringUtils.isEmpty(body)) {
            throw new IllegalArgumentException("body can't be null or empty");
        } else {
            return this.objectMapper.readValue(body, EventsRequest.class);
        }
    }
}
