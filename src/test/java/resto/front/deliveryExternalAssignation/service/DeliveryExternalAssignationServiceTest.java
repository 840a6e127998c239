/*
 * RPC service "DeliveryExternalAssignation", against a local stand-in of the outside assignation
 * service (the delivery settings' service URL points at it): the request goes out as JSON with
 * capitalized names and the service's answer comes back as the assignation; without a URL the call
 * is refused, and an answer that is not 200 becomes a displayable error.
 */
package resto.front.deliveryExternalAssignation.service;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.FrontRpc;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.deliveryExternalAssignation.dto.AssignationRequest;
import resto.front.deliveryExternalAssignation.dto.AssignationResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.callFailing;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

class DeliveryExternalAssignationServiceTest {

    /**
     * The URL lives on the DeliveryRestrictions singleton and is changed inside write; passing
     * null clears it.
     */
    private static void setServiceUrl(String url) {
        write(() -> {
            RestoServiceLocator.get(EntityManager.class).getSingleton(DeliveryRestrictions.class).setExternalAssignationServiceUrl(url);
            return null;
        });
    }

    @Test
    void asksOutsideServiceToAssignDelivery() throws Exception {
        server();
        // Before any URL is set, the service reports itself as not enabled.
        assertFalse(FrontRpc.<Boolean>call(Boolean.class, "DeliveryExternalAssignation", "isEnabled"));
        // One request is reused for all three calls; its first value, true, shows up in the sent
        // JSON as "IsCourierDelivery":true.
        final String request = arg("request", AssignationRequest.class, new AssignationRequest(true, null, "2024-01-01 12:00",
                List.of(), new BigDecimal("100"), BigDecimal.ZERO, false, null));
        // The URL is cleared first, so the following call is refused whatever state earlier tests
        // left behind.
        setServiceUrl(null);
        callFailing("DeliveryExternalAssignation", "assignDeliveryToTerminal", request);

        final Guid terminalId = Guid.next();
        // The handler runs on the HTTP server's thread; the atomic holders let the test thread see
        // the received body and change the status without restarting the server.
        final AtomicReference<String> received = new AtomicReference<>();
        final AtomicInteger status = new AtomicInteger(200);
        final HttpServer standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.createContext("/assign", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The answer uses capitalized JSON names; terminalId.format() puts the id in as a
            // string, which must read back equal to terminalId.
            final byte[] body = ("{\"Allowed\":true,\"DeliveryTerminalId\":\"" + terminalId.format()
                    + "\",\"DeliveryDurationInMinutes\":45,\"Latitude\":55.5,\"Longitude\":37.5}").getBytes(StandardCharsets.UTF_8);
            // The status is read on each request, so setting it to 500 later changes only the
            // answers that follow.
            exchange.sendResponseHeaders(status.get(), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        standIn.start();
        try {
            setServiceUrl("http://127.0.0.1:" + standIn.getAddress().getPort() + "/assign");
            final AssignationResponse response = call(AssignationResponse.class, "DeliveryExternalAssignation",
                    "assignDeliveryToTerminal", request);
            assertTrue(response.isAllowed());
            assertEquals(terminalId, response.getDeliveryTerminalId());
            assertEquals(45, response.getDeliveryDurationInMinutes());
            // The second argument prints the received body when the check fails.
            assertTrue(received.get().contains("\"IsCourierDelivery\":true"), received.get());

            // The same body with status 500 must make the call fail.
            status.set(500);
            callFailing("DeliveryExternalAssignation", "assignDeliveryToTerminal", request);
        } finally {
            // The URL is cleared again so later tests do not call a stopped server.
            standIn.stop(0);
            setServiceUrl(null);
        }
    }
}
