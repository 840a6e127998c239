/*
 * The `emailSending` and `smsSending` RPC services. Behind the licence gate the cloud exchange that sends e-mail and
 * SMS is not allowed, so a sending fails: the call reports the error and the failure is stored in the events journal
 * with the receiver of the request. An order notification in the push-only mode goes to the push address of the
 * delivery SMS settings (a local stand-in here) and is journaled as a push.
 */
package resto.frontnet;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import com.google.common.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import resto.RpcXml;
import resto.config.ConfigRpc;
import resto.db.Guid;
import resto.front.delivery.DeliverySmsSendingMode;
import resto.front.delivery.DeliverySmsSendingSettings;
import resto.frontnet.email.EmailSendingRequest;
import resto.frontnet.email.EmailSendingResultDto;
import resto.frontnet.email.EmailSendingService;
import resto.frontnet.sms.SmsSendingRequest;
import resto.frontnet.sms.SmsSendingResultDto;
import resto.frontnet.sms.SmsSendingService;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

/**
 * Each test calls a sending service through ConfigRpc, checks the returned DTO, and then looks for
 * the failure or push in the events journal, which may be written only after a delay.
 */
class MessageSendingTest {

    /** Whether the journal lists an event of the type since the time that holds the text (waits for its flush). */
    private static boolean journaled(String type, Date from, String text) throws InterruptedException {
        // The window ends a minute after now, so an event stamped while the polls are still
        // running falls inside it.
        final String query = RpcXml.arg("fromTime", Date.class, from)
                + RpcXml.arg("toTime", Date.class, new Date(System.currentTimeMillis() + 60_000L))
                + RpcXml.arg("eventTypes", new TypeToken<Set<String>>() { }.getType(), Set.of(type));
        // The journal is polled up to 30 times, 500 ms apart (about 15 seconds), before false is
        // returned; a poll that does not report success fails the test at once instead of being
        // retried.
        for (int i = 0; i < 30; i++) {
            final HttpResponse<String> journal = ConfigRpc.rpc("events", "getUserEventsList", query);
            assertTrue(journal.body().contains("<success>true</success>"), journal.body());
            // This is a plain substring match on the whole body; callers pass a receiver unique to
            // the run, so a hit cannot come from an earlier event.
            if (journal.body().contains(text)) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    @Test
    void failedEmailIsReportedAndJournaled() throws InterruptedException {
        // The random UUID makes the address unique, which is what lets journaled find this run's
        // event.
        final String receiver = "guest-" + UUID.randomUUID() + "@example.com";
        // The start is set a minute back so the journal window surely covers the send that
        // follows.
        final Date from = new Date(System.currentTimeMillis() - 60_000L);
        final Method send = op(EmailSendingService.class, "sendEmail");
        final EmailSendingResultDto result = ConfigRpc.call(send, arg(send, "request",
                new EmailSendingRequest("Your order", "It is on its way", receiver, "D-1", null)));
        assertTrue(result.isError());
        assertFalse(result.getErrorText().isEmpty());
        assertTrue(journaled("sendingEmailFailedEvent", from, receiver));
    }

    @Test
    void failedSmsIsReportedAndJournaledPushIsSentToPushAddress() throws Exception {
        // nanoTime gives the phone number a per-run suffix, so journaled can tell this run's
        // events apart.
        final String receiver = "+7" + System.nanoTime();
        final Date from = new Date(System.currentTimeMillis() - 60_000L);
        final Method send = op(SmsSendingService.class, "sendSms");
        final SmsSendingResultDto failed = ConfigRpc.call(send, arg(send, "request",
                new SmsSendingRequest("Your order is ready", receiver, "D-2", null, null, null, null, null, null, null, false)));
        // With push not yet configured, the failed send must also report that it was not sent by
        // push.
        assertTrue(failed.isError() && !failed.isSentByPush());
        assertTrue(journaled("sendingSmsFailedEvent", from, receiver));

        final AtomicReference<String> pushed = new AtomicReference<>();
        // Port 0 lets the OS choose a free port; the handler keeps the last body posted to /push
        // and answers 200 with no body (length -1).
        final HttpServer standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.createContext("/push", exchange -> {
            pushed.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        standIn.start();
        final DeliverySmsSendingSettings settings = ConfigRpc.read(() -> ConfigRpc.em().getSingleton(DeliverySmsSendingSettings.class));
        // The current mode and push URL are kept so the finally block can put the shared settings
        // singleton back for other tests.
        final DeliverySmsSendingMode mode = settings.getMode();
        final String pushUrl = settings.getPushUrl();
        try {
            // Push-only mode aimed at the local server's /push path makes the next send go there.
            setPush(settings, DeliverySmsSendingMode.PUSH_ONLY, "http://127.0.0.1:" + standIn.getAddress().getPort() + "/push");
            final SmsSendingResultDto sent = ConfigRpc.call(send, arg(send, "request", new SmsSendingRequest(
                    "Your order is ready", receiver, "D-3", "3", Guid.next(), null, null, null, null, null, true)));
            assertTrue(!sent.isError() && sent.isSentByPush());
            // The receiver appearing in the posted body shows the push reached the configured
            // address.
            assertTrue(pushed.get().contains(receiver), pushed.get());
            assertTrue(journaled("sendingPushEvent", from, receiver));
        } finally {
            // Restoring runs even when an assertion fails; stop(0) shuts the server without
            // waiting for exchanges.
            setPush(settings, mode, pushUrl);
            standIn.stop(0);
        }
    }

    private static void setPush(DeliverySmsSendingSettings settings, DeliverySmsSendingMode mode, String pushUrl) {
        ConfigRpc.write(() -> {
            // The setters sit between updating() and update(), the same edit pattern the cafe
            // setup uses; the lambda returns null only because write expects a value.
            settings.updating();
            settings.setMode(mode);
            settings.setPushUrl(pushUrl);
            settings.update();
            return null;
        });
    }
}
