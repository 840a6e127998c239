/*
 * The REST resources under /resto/api are deployed by Jersey and guarded by ApiAccessFilter. Behind the licence
 * gate no licence module is present, so an API caller (no front headers) reaches each resource and is stopped by
 * the module check of that resource's @RestoModuleId (REST_API 12 unless the class names another); a front
 * terminal passes the module check but may call only front-visible APIv3 operations; /api/v2/ paths of resources
 * that have no v2 form are served by the unversioned resource. The rows of documents/export, v2/entities and
 * v2/reports/olap take the methods Jersey warns about at start (return types it cannot resolve to a concrete type,
 * an empty method path): they are routed all the same.
 */
package resto.api;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import resto.ServerFixture;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RestResourcesTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @ParameterizedTest(name = "{0} {1}")
    @CsvSource({
            "GET, /common/measureUnits, 12",
            "GET, /corporation/departments, 12",
            "GET, /documents/export/lastDocuments, 12",
            "POST, /documents/import/incomingInvoice, 12",
            "POST, /documents/check/incomingInventory, 12",
            "POST, /products/import/product, 12",
            "GET, /products/productGroup, 12",
            "POST, /documents/unprocess/incomingInvoice, 12",
            "GET, /edi/RANDOM/orders/list, 12",
            "GET, /employees/attendance, 12",
            "GET, /employees/availability/list, 12",
            "GET, /employees/roles, 12",
            "GET, /employees, 14",
            "GET, /employees/schedule, 12",
            "GET, /suppliers, 12",
            "GET, /employees/waiterTeams/assignments, 12",
            "GET, /employees/waiterTeams, 12",
            "GET, /events/metadata, 15",
            "GET, /replication/serverType, 12",
            "GET, /reports/storeReportPresets, 12",
            "GET, /reports/delivery/couriers, 12",
            "GET, /v2/assemblyCharts/getAll, 12",
            "GET, /v2/cashshifts/payments/list/RANDOM, 12",
            "GET, /v2/cashshifts/list, 12",
            "GET, /v2/documents/internalTransfer, 12",
            "GET, /v2/documents/menuChange, 12",
            "GET, /v2/documents/writeoff, 12",
            "GET, /v2/entities/list, 12",
            "GET, /v2/entities/products/list, 12",
            "GET, /v2/entities/productScales, 12",
            "GET, /v2/entities/products/productScales, 12",
            "GET, /v2/images/load, 12",
            "POST, /v2/payInOuts/addPayOut, 12",
            "GET, /v2/price, 12",
            "GET, /v2/properties/db-numeric-precision, 12",
            "POST, /v2/push/subscribe, 12",
            "POST, /v2/reports/olap, 12",
            "POST, /v3/SystemService.getWatchdogCheckResults, 13",
    })
    void resourceIsStoppedByItsLicenceModule(String verb, String path, int module) {
        final HttpResponse<String> response = fixture.send(request(fixture.uri("/api" + path), verb).build());
        assertEquals(403, response.statusCode(), response.body());
        assertEquals("Module " + module + " is blocked within current license", response.body());
    }

    @Test
    void frontTerminalReachesNoResourceButApiV3() {
        final FrontTerminal terminal = FrontTerminal.register(fixture);
        final HttpResponse<String> response = fixture.send(
                terminal.sign(request(fixture.uri("/api/common/measureUnits"), "GET")).build());
        assertEquals(401, response.statusCode(), response.body());
    }

    @Test
    void v2PathOfUnversionedResourceIsServedByIt() {
        // rewritten to /api/common/measureUnits, so stopped by its module instead of 404
        final HttpResponse<String> response = fixture.get("/api/v2/common/measureUnits", Map.of());
        assertEquals(403, response.statusCode(), response.body());
        assertEquals("Module 12 is blocked within current license", response.body());
    }

    static HttpRequest.Builder request(URI uri, String verb) {
        final URI target = URI.create(uri.toString().replace("RANDOM", UUID.randomUUID().toString()));
        final HttpRequest.Builder builder = HttpRequest.newBuilder(target);
        if ("GET".equals(verb)) {
            return builder.GET();
        }
        // the v1 and v3 resources read XML, the v2 ones JSON
        return target.getPath().contains("/api/v2/")
                ? builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}"))
                : builder.header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString("<args/>"));
    }
}
