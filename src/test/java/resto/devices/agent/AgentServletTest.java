/*
 * The device-agent servlet (POST /agent, XML AgentRequest) and the agent RPC service's device tasks that go
 * through the AgentQueue: a back-office call waits while the agent takes the task with its poll and posts the
 * result; a task nobody answers fails after its timeout; a request that is no AgentRequest is refused; an agent
 * silent for more than 10 s with no devices is swept away by the servlet's scheduled task.
 */
package resto.devices.agent;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RpcXml;
import resto.ServerFixture;
import resto.config.GetVideoDeviceListTask;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;

import com.google.common.reflect.TypeToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentServletTest {

    private static final Pattern MESSAGE_ID = Pattern.compile("cls=\"GetVideoDeviceListTask\"[^>]*>\\s*<id>([^<]+)</id>");

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @Test
    void deviceTaskIsTakenAndAnsweredByPollingAgent() throws Exception {
        final Guid agentId = Guid.next();
        final HttpResponse<String> first = post(poll(agentId));
        assertEquals(200, first.statusCode(), first.body());

        final CompletableFuture<HttpResponse<String>> call = CompletableFuture.supplyAsync(() ->
                fixture.rpc("agent", "getVideoDeviceList", RpcXml.arg("agentId", Guid.class, agentId)));
        String messageId = null;
        for (int i = 0; i < 100 && messageId == null; i++) {
            final Matcher matcher = MESSAGE_ID.matcher(post(poll(agentId)).body());
            messageId = matcher.find() ? matcher.group(1) : null;
            Thread.sleep(100);
        }
        assertNotNull(messageId, "the agent got no task");
        final String answer = "devices of " + agentId;
        assertEquals(200, post(request("AgentResultRequest", agentId, "<messageId>" + messageId + "</messageId>"
                + "<result cls=\"AgentOkResult\"><message>" + answer + "</message></result>")).statusCode());

        final HttpResponse<String> result = call.get(30, TimeUnit.SECONDS);
        assertEquals("true", RpcXml.text(result.body(), "success"), result.body());
        assertEquals(answer, RpcXml.text(result.body(), "message"), result.body());
        // checked after the exchange, whose polls keep the agent from the sweep (a sweep between a new agent's save
        // and its first request's statistics deletes it until its next poll)
        final Agent agent = RestoServiceLocator.get(EntityManager.class).get(Agent.class, agentId);
        assertNotNull(agent, "the agent is not registered");
        assertEquals("agent-" + agentId, agent.getName());
    }

    @Test
    void unansweredTaskFailsAfterTimeoutAndBadRequestIsRefused() {
        final Guid agentId = Guid.next();
        final HttpResponse<String> result = fixture.rpc("agent", "executeDeviceTaskWithTimeout",
                RpcXml.arg("agentId", Guid.class, agentId)
                        + RpcXml.arg("task", new TypeToken<AgentTask<?>>() { }.getType(), new GetVideoDeviceListTask())
                        + RpcXml.arg("timeoutMillis", Integer.class, 300));
        assertEquals("true", RpcXml.text(result.body(), "success"), result.body());
        assertTrue(result.body().contains("AgentErrorResult") && result.body().contains("did not answer"), result.body());

        assertEquals(400, post("<r><agentId>not a request</agentId></r>").statusCode());
    }

    @Test
    void silentAgentWithoutDevicesIsSwept() throws Exception {
        final Guid agentId = Guid.next();
        assertEquals(200, post(poll(agentId)).statusCode());
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        assertNotNull(em.get(Agent.class, agentId));
        // silent for more than 10 s, then the next sweep (every 15 s) deletes it
        for (int i = 0; i < 45 && em.get(Agent.class, agentId) != null; i++) {
            Thread.sleep(1000);
        }
        assertNull(em.get(Agent.class, agentId), "the silent agent is still there");
    }

    private static String poll(Guid agentId) {
        return request("AgentPollRequest", agentId, "");
    }

    private static String request(String cls, Guid agentId, String body) {
        return "<r cls=\"" + cls + "\"><agentId>" + agentId + "</agentId><addresses><i>http://127.0.0.1:8100</i></addresses>"
                + "<localTime>" + System.currentTimeMillis() / 1000 + "</localTime><name>agent-" + agentId + "</name>" + body + "</r>";
    }

    private static HttpResponse<String> post(String xml) {
        return fixture.send(HttpRequest.newBuilder(fixture.uri("/agent"))
                .header("Content-Type", "text/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(xml, StandardCharsets.UTF_8)).build());
    }
}
