/*
 * The cloud command bus (IikoBizMqReader, over the RabbitMQ server that .ci/run starts on localhost:5672; the
 * system property resto.test.rabbit.uri names another): a "postNotices" command of the "notices" service
 * is saved as server notices (down to the database), the reply carries no error, and the notice is read back
 * through the RPC service "notices".
 */
package resto.iikonet.notices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.back.notices.Notice;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.iikonet.IikoBizMqReader;
import resto.licensing.LicenseService;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.readDb;
import static resto.front.FrontRpc.server;

class NoticesMqReaderTest {

    private static final String RABBIT_URI = System.getProperty("resto.test.rabbit.uri", "amqp://guest:guest@localhost:5672");

    @Test
    void postedNoticeIsStored() throws Exception {
        server();
        final Properties settings = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        final Object uri = settings.setProperty("rabbit-mq-uri", RABBIT_URI);
        final Object check = settings.setProperty("iikonet-enable-exchange-possibility-check", "false");
        final ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(RABBIT_URI);
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            RestoServiceLocator.get(IikoBizMqReader.class).initialize();
            final String queue = "iikonet." + LicenseService.processAndGetCrmIdOfCurrentDepartment() + ".universal";
            for (int i = 0; i < 100 && !RestoServiceLocator.get(IikoBizMqReader.class).isChannelOpen(); i++) {
                Thread.sleep(100);
            }
            final UUID noticeId = UUID.randomUUID();
            final String message = "Notice " + noticeId;
            final String body = "{\"notices\":[{\"id\":\"" + noticeId + "\",\"message\":\"" + message
                    + "\",\"type\":\"Events\",\"date\":\"2024-03-01T10:00:00.000\",\"dateCreated\":\"2024-03-01T09:00:00.000\"}]}";
            final JsonObject command = new JsonObject();
            command.addProperty("id", UUID.randomUUID().toString());
            command.addProperty("commandType", "notices");
            command.addProperty("command", "postNotices");
            command.addProperty("responseQueue", "test.notices." + noticeId);
            command.addProperty("body", body);
            command.addProperty("sourceKey", "test");
            command.addProperty("timeoutMs", 10_000);
            channel.basicPublish("", queue, null, command.toString().getBytes(StandardCharsets.UTF_8));

            GetResponse reply = null;
            for (int i = 0; i < 100 && reply == null; i++) {
                Thread.sleep(100);
                try (Channel replyChannel = connection.createChannel()) {
                    reply = replyChannel.basicGet("test.notices." + noticeId, true);
                } catch (IOException queueNotYetDeclared) {
                    // the server declares the reply queue when it answers
                }
            }
            assertNotNull(reply, "no reply");
            final JsonObject response = JsonParser.parseString(new String(reply.getBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertFalse(response.get("hasError").getAsBoolean(), response.toString());

            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
            assertNotNull(readDb(() -> HibernateSession.get().get(Notice.class, Guid.fromUUID(noticeId))));
            final String notices = call("notices", "getNoticesByRevision", "<revision>0</revision>");
            assertTrue(notices.contains(noticeId.toString()) && notices.contains(message), notices);
        } finally {
            settings.put("rabbit-mq-uri", uri);
            settings.put("iikonet-enable-exchange-possibility-check", check);
        }
    }
}
