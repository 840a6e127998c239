/*
 * RPC service "DeliveryLogistics", against a local stand-in of the courier logistics service (the
 * delivery-logistics-service-uri setting points at it): the couriers' and orders' request goes out as
 * JSON with the logistics settings, and the service's routes come back; without the address the call
 * fails.
 */
package resto.front.deliveryLogistics.service;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.front.deliveryLogistics.data.RequestErrorType;
import resto.front.deliveryLogistics.dto.AssignCouriersToOrdersRequestDto;
import resto.front.deliveryLogistics.dto.AssignCouriersToOrdersResponseDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeRequestDto;
import resto.front.deliveryLogistics.dto.CourierComeBackTimeResponseDto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.callFailing;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.withField;

class DeliveryLogisticsServiceTest {

    /**
     * The key is looked up in the environment properties of the running server.
     */
    private static final String URI_SETTING = "delivery-logistics-service-uri";

    @Test
    void asksLogisticsServiceForRoutes() throws Exception {
        server();
        // The live Properties object is edited directly, so removing or setting the key changes
        // what the next call sees.
        final Properties settings = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        // Empty courier and order lists with a terminal address are enough for the request to go
        // out.
        final String request = arg("serviceRequestDto", AssignCouriersToOrdersRequestDto.class,
                new AssignCouriersToOrdersRequestDto(List.of(), List.of(), "Terminal street 1"));
        // Removing the key ensures the service has no address, so the call must fail.
        settings.remove(URI_SETTING);
        callFailing("DeliveryLogistics", "assignCouriersToOrders", request);

        final AtomicReference<String> received = new AtomicReference<>();
        final HttpServer standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.createContext("/logistics", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // ErrorCode 0 must map to RequestErrorType.WITHOUT_ERROR in the response.
            final byte[] body = "{\"ErrorCode\":0,\"Routes\":[],\"OrdersWithErrors\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        standIn.start();
        try {
            // The address is set only after the server has started, so it points at a live port.
            settings.setProperty(URI_SETTING, "http://127.0.0.1:" + standIn.getAddress().getPort() + "/logistics");
            final AssignCouriersToOrdersResponseDto response = call(AssignCouriersToOrdersResponseDto.class,
                    "DeliveryLogistics", "assignCouriersToOrders", request);
            assertEquals(RequestErrorType.WITHOUT_ERROR, response.getErrorType());
            assertTrue(response.getRoutes().isEmpty());
            // The outgoing JSON must carry a "Settings" member with the logistics settings.
            assertTrue(received.get().contains("\"Settings\""), received.get());

            // no courier with an order: nothing to ask
            received.set(null);
            // withField sets fields directly and returns the object, so the two nested calls give
            // an empty couriersWithOrder map and the terminal address.
            final CourierComeBackTimeResponseDto comeBack = call(CourierComeBackTimeResponseDto.class, "DeliveryLogistics",
                    "calculateCourierComeBackTime", arg("request", CourierComeBackTimeRequestDto.class,
                            withField(withField(new CourierComeBackTimeRequestDto(), "couriersWithOrder", Map.of()),
                                    "terminalAddress", "Terminal street 1")));
            assertTrue(comeBack.getCouriersComeBackTimes().isEmpty());
            // Still null, so the call sent no request.
            assertEquals(null, received.get());
        } finally {
            // The key is removed again so later tests start without an address.
            standIn.stop(0);
            settings.remove(URI_SETTING);
        }
    }
}
