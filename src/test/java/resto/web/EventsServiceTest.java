/*
 * The "events" RPC service: the event journal metadata, and an event written by an exporter's call found again
 * by a journal query on its type.
 */
package resto.web;

import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import com.google.common.reflect.TypeToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RpcXml;
import resto.ServerFixture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calls the events RPC service on a started server. The metadata test checks that the event types
 * include exportedTo1C and that the groups call succeeds. The journal test creates an exportedTo1C
 * event with a random path, then queries the journal for that type until the path appears.
 */
class EventsServiceTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @Test
    void eventMetadata() {
        final HttpResponse<String> types = fixture.rpc("events", "getUserEventTypes", "");
        assertEquals("true", RpcXml.text(types.body(), "success"), types.body());
        assertTrue(types.body().contains("exportedTo1C"), types.body());

        final HttpResponse<String> groups = fixture.rpc("events", "getUserEventGroups", "");
        assertEquals("true", RpcXml.text(groups.body(), "success"), groups.body());
    }

    @Test
    void exportEventIsFoundInJournal() throws Exception {
        // A random path makes this event recognisable among any exportedTo1C events already in the
        // journal.
        final String path = "/exports/" + UUID.randomUUID();
        // The window runs from a minute before the call to a minute after, so the event's time
        // falls inside even if it is stamped slightly before or after the request.
        final Date from = new Date(System.currentTimeMillis() - 60_000L);
        final HttpResponse<String> created = fixture.rpc("events", "createExportedTo1CEvent",
                RpcXml.arg("path", String.class, path));
        assertEquals("true", RpcXml.text(created.body(), "success"), created.body());

        final String query = RpcXml.arg("fromTime", Date.class, from)
                + RpcXml.arg("toTime", Date.class, new Date(System.currentTimeMillis() + 60_000L))
                + RpcXml.arg("eventTypes", new TypeToken<Set<String>>() { }.getType(), Set.of("exportedTo1C"));
        // the journal is read from the database, where the event arrives with the next flush
        HttpResponse<String> journal = fixture.rpc("events", "getUserEventsList", query);
        // Repeats the query up to 30 times at 500 ms intervals, about 15 s, until the path shows
        // up.
        for (int i = 0; i < 30 && !journal.body().contains(path); i++) {
            Thread.sleep(500);
            journal = fixture.rpc("events", "getUserEventsList", query);
        }
        assertEquals("true", RpcXml.text(journal.body(), "success"), journal.body());
        assertTrue(journal.body().contains(path), journal.body());
    }
}
