/*
 * The system watchdog: its timer runs every checker of the Spring context on the started server (the licence
 * checker passes while the licence check is off) and the diagnostics find no invalid user of the new database,
 * the disk space and memory checkers grade their thresholds, and the notification listener, which the server
 * builds with its components at start, hands an error (unless one went within the minimum period before, while a
 * held-back one does not count) to the HTTP notification job, which posts the XML report to
 * the configured address (a local HTTP server here), and to the e-mail notification job, which mails it to the
 * configured addresses through the configured SMTP server (a local GreenMail server that requires the configured
 * login).
 */
package resto.watchdog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.common.reflect.TypeToken;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import resto.RpcXml;
import resto.ServerFixture;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.watchdog.notification.NotificationConfiguration;
import resto.watchdog.notification.NotificationConfigurationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Exercises the system watchdog, both on the shared started server and on instances built in the
 * test. One test waits for a timer pass that began after the test started. It checks that each
 * processor has a result, that the licence and database checkers succeeded, and that the
 * diagnostics RPC reports no user-data problems. Another shows a pass is still recorded when a
 * checker throws and the listener throws in turn. Threshold tests call the disk space and memory
 * checkers directly. The three notification tests point the saved configuration at a local HTTP or
 * SMTP server through the restoSetup RPC, fire an error into the listener built at start, wait for
 * delivery and restore the previous configuration in a finally block.
 */
class SystemWatchDogTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @Test
    void timerRunsEveryChecker() throws Exception {
        final SystemWatchDog watchDog = RestoServiceLocator.get(SystemWatchDog.class);
        final Date start = new Date();
        // Waits up to 250 × 100 ms, about 25 s, for a pass stamped no earlier than start, since a
        // pass from before the test began would not show the timer is still running.
        for (int i = 0; i < 250 && (watchDog.getLastCheckPerformed() == null || watchDog.getLastCheckPerformed().before(start)); i++) {
            Thread.sleep(100);
        }
        assertNotNull(watchDog.getLastCheckPerformed(), "no watchdog pass in 25 s");
        assertTrue(!watchDog.getLastCheckPerformed().before(start), "no watchdog pass in 25 s");
        // No checker may have reached FATAL in that pass; lower severities are allowed here.
        assertNotEquals(ProblemSeverity.FATAL, watchDog.getMaxSeverity());
        for (WatchDogMessageProcessor processor : watchDog.getProcessors()) {
            assertNotNull(processor.getLastResult(), processor.getCheckerId() + " did not run");
        }
        assertTrue(result(watchDog, "LicenseChecker").isSuccess(), "licence check is off behind the gate");
        assertTrue(result(watchDog, "DatabaseChecker").isSuccess(), String.valueOf(result(watchDog, "DatabaseChecker")));

        // Asks for sold modifiers to be checked, attendance from the test start onward and an
        // empty stores list.
        final HttpResponse<String> diagnostics = fixture.rpc("diagnostics", "getSystemDiagnostics",
                RpcXml.arg("checkSoldModifiers", Boolean.class, true) + RpcXml.arg("attendanceDateFrom", Date.class, start)
                        + "<stores/>");
        assertEquals("true", RpcXml.text(diagnostics.body(), "success"), diagnostics.body());
        // the users were validated, and those of the new database passed
        assertEquals("false", RpcXml.text(diagnostics.body(), "licenseExpired"), diagnostics.body());
        assertNull(RpcXml.text(diagnostics.body(), "userDataDiagnostics"), diagnostics.body());
    }

    @Test
    void passEndsWhenTheInternalErrorCannotBeSent() throws Exception {
        // A watchdog built outside the server with a single processor whose checker throws on its
        // first call and succeeds afterwards; the 60 is handed to the processor as it stands.
        final SystemWatchDog watchDog = new SystemWatchDog();
        watchDog.setProcessors(List.of(new WatchDogMessageProcessor(new AbstractWatchDogChecker("FailingOnceChecker") {
            private boolean failed;

            @Override
            public CheckResult performCheck() {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("checker failed");
                }
                return CheckResult.SUCCESS;
            }
        }, 60)));
        // The listener throws only for results with the checker id InternalCheckerSystemError, so
        // the pass must still be recorded when handing that result on fails.
        watchDog.setListeners(List.of(result -> {
            if ("InternalCheckerSystemError".equals(result.getCheckerId())) {
                throw new IllegalStateException("notification failed");
            }
        }));
        // initialize starts this watchdog's own checking; the loop then waits up to about 25 s for
        // its first recorded pass.
        watchDog.initialize();
        for (int i = 0; i < 250 && watchDog.getLastCheckPerformed() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(watchDog.getLastCheckPerformed(), "no watchdog pass in 25 s");
    }

    @Test
    void diskSpaceAndMemoryThresholds() {
        final File home = fixture.getHome();
        // From the asserts: first threshold at Integer.MAX_VALUE with the second at 0 gives
        // WARNING, both at MAX_VALUE give FATAL and both at 1 succeed, so the first argument
        // grades warnings and the second fatal results.
        final CheckResult low = new DiskSpaceChecker(home, Integer.MAX_VALUE, 0, false).performCheck();
        assertEquals(ProblemSeverity.WARNING, low.getSeverity(), String.valueOf(low));
        final CheckResult none = new DiskSpaceChecker(home, Integer.MAX_VALUE, Integer.MAX_VALUE, false).performCheck();
        assertEquals(ProblemSeverity.FATAL, none.getSeverity(), String.valueOf(none));
        assertTrue(new DiskSpaceChecker(home, 1, 1, false).performCheck().isSuccess());
        // A null directory succeeds even with both thresholds at the maximum, so without a
        // directory nothing is graded.
        assertTrue(new DiskSpaceChecker(null, Integer.MAX_VALUE, Integer.MAX_VALUE, false).performCheck().isSuccess());

        // Only the first argument differs between the WARNING case and the success case
        // (Integer.MAX_VALUE versus 1); the other arguments are the same in both.
        final CheckResult memory = new AvailableMemoryChecker(Integer.MAX_VALUE, 0, BigDecimal.ONE, 1, false).performCheck();
        assertEquals(ProblemSeverity.WARNING, memory.getSeverity(), String.valueOf(memory));
        assertTrue(new AvailableMemoryChecker(1, 0, BigDecimal.ONE, 1, false).performCheck().isSuccess());
    }

    @Test
    void errorIsPostedToNotificationAddress() throws Exception {
        // Holds up to 10 posted bodies; a further add in the handler would throw, as
        // ArrayBlockingQueue.add does when full.
        final BlockingQueue<String> reports = new ArrayBlockingQueue<>(10);
        final HttpServer standIn = notificationStandIn(reports);
        // Loaded before any change so the finally block can write the server's own settings back
        // for later tests.
        final NotificationConfiguration previous = RestoServiceLocator.get(NotificationConfigurationDao.class).load();
        try {
            final String address = "http://127.0.0.1:" + standIn.getAddress().getPort() + "/crash";
            final HttpResponse<String> update = fixture.rpc("restoSetup", "updateErrorNotificationConfiguration",
                    configArg(previous).replace(previous.getHttpNotificationAddress(), address));
            assertEquals("true", RpcXml.text(update.body(), "success"), update.body());

            // A fresh Guid in the message and in the checker id lets this report be told apart
            // from anything else posted to the same address.
            final String message = "watchdog test error " + Guid.next();
            final CheckResult error = new CheckResult(ProblemSeverity.ERROR, message);
            error.setCheckerId("SystemWatchDogTest-" + Guid.next());
            listenerBuiltAtStart().fireNewResultReceived(error);

            // Other reports may arrive first, so bodies are taken until one holds the message;
            // each wait lasts up to 15 s, and a quiet 15 s yields null, which ends the loop and
            // fails the assertion.
            String report = reports.poll(15, TimeUnit.SECONDS);
            while (report != null && !report.contains(message)) {
                report = reports.poll(15, TimeUnit.SECONDS);
            }
            assertNotNull(report, "no report posted to " + address);
            assertTrue(report.contains("<severity>ERROR</severity>"), report);
        } finally {
            fixture.rpc("restoSetup", "updateErrorNotificationConfiguration", configArg(previous));
            standIn.stop(0);
        }
    }

    /** A local HTTP server that queues the body of each report posted to /crash. */
    private static HttpServer notificationStandIn(BlockingQueue<String> reports) throws IOException {
        // Port 0 lets the system choose a free port, read back later through getAddress; a backlog
        // of 0 takes the system default.
        final HttpServer standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.createContext("/crash", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 says no response body follows; close then ends the exchange.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        standIn.start();
        return standIn;
    }

    @Test
    void heldBackErrorDoesNotPutOffTheNextNotification() throws Exception {
        final BlockingQueue<String> reports = new ArrayBlockingQueue<>(10);
        final HttpServer standIn = notificationStandIn(reports);
        final NotificationConfiguration previous = RestoServiceLocator.get(NotificationConfigurationDao.class).load();
        try {
            final NotificationConfiguration config = RestoServiceLocator.get(NotificationConfigurationDao.class).load();
            // ERROR results get a minimum period of 3000 ms, which the pauses below are timed
            // against.
            config.getMinimumPeriod().put(ProblemSeverity.ERROR, 3000L);
            final String address = "http://127.0.0.1:" + standIn.getAddress().getPort() + "/crash";
            final HttpResponse<String> update = fixture.rpc("restoSetup", "updateErrorNotificationConfiguration",
                    configArg(config).replace(previous.getHttpNotificationAddress(), address));
            assertEquals("true", RpcXml.text(update.body(), "success"), update.body());

            // errors at 0 s, 2 s (held back: within 3 s of the sent one) and 3.5 s (3.5 s after the sent one)
            final String checkerId = "SystemWatchDogTest-" + Guid.next();
            // Cumulative times are 0, 2000 and 3500 ms: the second error is 2000 ms after the sent
            // one and is held back; the third is 3500 ms after the sent one but only 1500 ms after
            // the held-back one, so it is posted only if held-back errors do not restart the
            // period.
            for (long pause : new long[]{0, 2000, 1500}) {
                Thread.sleep(pause);
                final CheckResult error = new CheckResult(ProblemSeverity.ERROR, "repeated error " + checkerId);
                error.setCheckerId(checkerId);
                listenerBuiltAtStart().fireNewResultReceived(error);
            }
            int sent = 0;
            // Stops at two matching reports or when no report comes within 15 s; reports for other
            // checkers are read without counting.
            for (String report; sent < 2 && (report = reports.poll(15, TimeUnit.SECONDS)) != null; ) {
                sent += report.contains(checkerId) ? 1 : 0;
            }
            assertEquals(2, sent, "the first and the last error are posted");
        } finally {
            fixture.rpc("restoSetup", "updateErrorNotificationConfiguration", configArg(previous));
            standIn.stop(0);
        }
    }

    @Test
    void errorIsMailedToNotificationAddresses() throws Exception {
        final int port;
        // Binding port 0 finds a free port, which is released again before GreenMail binds to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // The mail server accepts mail only after a login with this user name and password, so the
        // configuration below must send the same credentials.
        smtp.setUser("watchdog@example.com", "watchdog", "secret");
        smtp.getUserManager().setAuthRequired(true);
        smtp.start();
        final NotificationConfiguration previous = RestoServiceLocator.get(NotificationConfigurationDao.class).load();
        try {
            final NotificationConfiguration config = RestoServiceLocator.get(NotificationConfigurationDao.class).load();
            // Fields are set by reflection on their declared names, so renaming a field of
            // NotificationConfiguration breaks this test at getDeclaredField; HTTP delivery is
            // turned off so only mail goes out.
            for (Map.Entry<String, Object> field : Map.<String, Object>of("httpNotificationEnabled", false,
                    "emailNotificationEnabled", true, "smtpHost", "127.0.0.1", "smtpPort", port, "auth", true,
                    "smtpUser", "watchdog", "smtpPassword", "secret", "to", "admin@example.com",
                    "cc", "chef@example.com", "subject", "Watchdog report").entrySet()) {
                final Field f = NotificationConfiguration.class.getDeclaredField(field.getKey());
                f.setAccessible(true);
                f.set(config, field.getValue());
            }
            final HttpResponse<String> update = fixture.rpc("restoSetup", "updateErrorNotificationConfiguration", configArg(config));
            assertEquals("true", RpcXml.text(update.body(), "success"), update.body());

            final String message = "watchdog mail error " + Guid.next();
            final CheckResult error = new CheckResult(ProblemSeverity.ERROR, message);
            error.setCheckerId("SystemWatchDogTest-" + Guid.next());
            listenerBuiltAtStart().fireNewResultReceived(error);

            // Waits up to 150 × 100 ms (15 s) for two messages, one stored for the To address and
            // one for the Cc address.
            for (int i = 0; i < 150 && smtp.getReceivedMessages().length < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, smtp.getReceivedMessages().length, "a mail to each address");
            for (MimeMessage mail : smtp.getReceivedMessages()) {
                assertEquals("Watchdog report", mail.getSubject());
                // Each stored copy carries both headers, so To and Cc are checked on every
                // message.
                assertEquals("admin@example.com", mail.getRecipients(Message.RecipientType.TO)[0].toString());
                assertEquals("chef@example.com", mail.getRecipients(Message.RecipientType.CC)[0].toString());
                final String body = GreenMailUtil.getBody(mail);
                assertTrue(body.contains(message) && body.contains("<severity>ERROR</severity>"), body);
            }
        } finally {
            fixture.rpc("restoSetup", "updateErrorNotificationConfiguration", configArg(previous));
            smtp.stop();
        }
    }

    /** The notification listener, which the server has built with its components at start (before any call of the test). */
    private static SystemWatchDogListener listenerBuiltAtStart() throws Exception {
        final String startup = Files.readString(new File(fixture.getHome(), "logs/startup.log").toPath(), StandardCharsets.UTF_8);
        // Fails the calling test when the startup log lacks the completion line for the
        // NotificationListener component.
        assertTrue(startup.contains("Initializing component NotificationListener completed"), "notification listener not built at start");
        // Looked up by the bean name notificationListener.
        return RestoServiceLocator.getInstance().getService(SystemWatchDogListener.class, "notificationListener");
    }

    private static String configArg(NotificationConfiguration config) {
        // An anonymous TypeToken subclass keeps the ByValue type argument, which a plain class
        // literal would lose when the argument is serialized.
        return RpcXml.arg("config", new TypeToken<ByValue<NotificationConfiguration>>() { }.getType(), ByValue.wrap(config));
    }

    /**
     * Returns the last result of the first processor with that checker id, or throws
     * AssertionError when none has it; the result itself is null if that checker has not run yet.
     */
    private static CheckResult result(SystemWatchDog watchDog, String checkerId) {
        return watchDog.getProcessors().stream().filter(p -> checkerId.equals(p.getCheckerId())).findFirst()
                .orElseThrow(() -> new AssertionError("no checker " + checkerId)).getLastResult();
    }
}
