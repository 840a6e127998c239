/*
 * REST API jobs of the catalogue behind the licence checks (RestHarness): reference reads, products and groups, the
 * product import in XML, scales, images and assembly charts. Each test reads back what
 * its own request made.
 */
package resto.api.v1;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.store.StoreRpc;
import resto.front.User;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.api.v1.RestHarness.json;

/**
 * Uses the unique names from StoreRpc.uniqueName and ids from the server's answers, so each test
 * can run in any order against the shared database.
 */
class RestCatalogueTest {

    private static RestHarness api;

    @BeforeAll
    static void startServer() throws Exception {
        api = RestHarness.start();
    }

    @Test
    void referenceReadsListWhatTheServerHolds() {
        // The supplier is created over RPC before the REST read, so the list must contain a name
        // this test knows.
        final User supplier = StoreRpc.newSupplier();
        final HttpResponse<String> suppliers = api.get("/suppliers");
        assertEquals(200, suppliers.statusCode(), suppliers.body());
        assertTrue(suppliers.body().contains("<name>" + supplier.getName() + "</name>"), suppliers.body());
        final HttpResponse<String> units = api.get("/common/measureUnits");
        // The measure unit list is checked by the id of the kilogram unit that StoreRpc looks up.
        assertTrue(units.body().contains("<id>" + StoreRpc.kilogram().getId() + "</id>"), units.body());
        final HttpResponse<String> stores = api.get("/corporation/stores");
        assertTrue(stores.body().contains(StoreRpc.someStore().getName()), stores.body());
    }

    @Test
    void productSavedInAGroupIsListedUnderIt() throws Exception {
        final String groupName = StoreRpc.uniqueName("group");
        final String groupId = api.saved("/v2/entities/products/group/save", "{\"name\":\"" + groupName + "\"}")
                .path("id").asText();
        // The extra fragment begins with a comma because newProduct inserts it just before the
        // closing brace, giving for example ,"parent":"<groupId>" inside the product object.
        final String product = newProduct("GOODS", ",\"parent\":\"" + groupId + "\"");
        final JsonNode listed = json(api.get("/v2/entities/products/list?parentIds=" + groupId));
        // The group is new, so exactly one product should be listed under it.
        assertEquals(1, listed.size(), listed.toString());
        assertEquals(product, listed.get(0).path("id").asText());
        assertEquals(groupName, json(api.get("/v2/entities/products/group/list?ids=" + groupId)).get(0).path("name").asText());
    }

    @Test
    void productUnderADeletedGroupIsNotRestoredWithoutIt() throws Exception {
        final String groupId = api.saved("/v2/entities/products/group/save",
                "{\"name\":\"" + StoreRpc.uniqueName("group") + "\"}").path("id").asText();
        final String product = newProduct("GOODS", ",\"parent\":\"" + groupId + "\"");
        // The product and its group are deleted in one request.
        api.saved("/v2/entities/products/group/delete", "{\"products\":{\"items\":[{\"id\":\"" + product
                + "\"}]},\"productGroups\":{\"items\":[{\"id\":\"" + groupId + "\"}]}}");
        // Sent with send instead of saved so that the non-2xx status can be read.
        final HttpResponse<String> restored = api.send("POST", "/v2/entities/products/restore", RestHarness.JSON,
                "{\"items\":[{\"id\":\"" + product + "\"}]}");
        // 409 means the server refuses to restore a product while its parent group stays deleted.
        assertEquals(409, restored.statusCode(), restored.body());
    }

    @Test
    void productImportReadsXml() throws Exception {
        final String name = StoreRpc.uniqueName("xml-product");
        final HttpResponse<String> imported = api.send("POST", "/products/import/product", "application/xml",
                "<product><name>" + name + "</name><num>" + StoreRpc.uniqueName("N") + "</num><type>GOODS</type>"
                        + "<mainUnit><id>" + StoreRpc.kilogram().getId() + "</id></mainUnit>"
                        + "<color><red>10</red><green>20</green><blue>30</blue></color></product>");
        assertEquals(200, imported.statusCode(), imported.body());
        // Takes the id from either a uuid element or any 36-character hex-and-dash text. The
        // alternative that does not match leaves its group empty, so for "<r><uuid>X</uuid></r>"
        // the first branch gives "X" and the second group adds "".
        final String id = imported.body().replaceAll(".*<uuid>([^<]+)</uuid>.*|.*>([0-9a-f-]{36})<.*", "$1$2");
        final JsonNode product = json(api.get("/v2/entities/products/list?ids=" + id)).get(0);
        assertEquals(name, product.path("name").asText());
        // The color element of the XML is read back as JSON, so green 20 shows that the nested
        // values were parsed.
        assertEquals(20, product.path("color").path("green").asInt());
    }

    @Test
    void productDeletedByNumIsRestoredByNum() throws Exception {
        final String num = StoreRpc.uniqueName("N");
        assertEquals(200, api.send("POST", "/products/import/product", "application/xml", "<product><name>" + num
                + "</name><num>" + num + "</num><type>GOODS</type><mainUnit><id>" + StoreRpc.kilogram().getId()
                + "</id></mainUnit></product>").statusCode());
        final String items = "{\"items\":[{\"code\":\"" + num + "\"}]}";
        // Dividing by 100 accepts any 2xx status, for example 204 / 100 = 2.
        assertEquals(2, api.send("POST", "/products/import/deleteProducts", "application/json", items).statusCode() / 100);
        final HttpResponse<String> restored = api.send("POST", "/products/import/restoreProducts", "application/json", items);
        assertEquals(2, restored.statusCode() / 100, restored.body());
        // After the restore, exactly one product is found by the number.
        assertEquals(1, json(api.get("/v2/entities/products/list?nums=" + num)).size());
    }

    /** A new product of the type (kg) saved through the API, as its id. */
    private static String newProduct(String type, String extra) throws Exception {
        // Builds the product JSON with the kilogram as main unit and appends extra before the
        // closing brace. The id comes from the saved answer.
        return api.saved("/v2/entities/products/save", "{\"name\":\"" + StoreRpc.uniqueName("rest-" + type) + "\",\"type\":\""
                + type + "\",\"mainUnit\":\"" + StoreRpc.kilogram().getId() + "\"" + extra + "}").path("id").asText();
    }

    @Test
    void productOfAScaleGetsItsSizes() throws Exception {
        final String scaleName = StoreRpc.uniqueName("scale");
        // The scale has two sizes: small is the default with priority 0, and large has priority 1.
        final JsonNode scale = api.saved("/v2/entities/productScales/save", "{\"name\":\"" + scaleName + "\",\"productSizes\":["
                + "{\"name\":\"small\",\"shortName\":\"S\",\"priority\":0,\"default\":true},"
                + "{\"name\":\"large\",\"shortName\":\"L\",\"priority\":1,\"default\":false}]}");
        final String product = newProduct("PREPARED", "");
        // Edits the saved scale's JSON in place, so the sizes keep the ids the server returned.
        // Each size gets one factor starting at 0: "1" for the default size and "1.5" for the
        // others.
        for (JsonNode size : scale.path("productSizes")) {
            ((ObjectNode) size).putArray("factors").addObject().put("startNumber", 0)
                    .put("factor", size.path("default").asBoolean() ? "1" : "1.5");
        }
        // The edited scale, factors included, is sent to the product's productScale endpoint.
        api.saved("/v2/entities/products/" + product + "/productScale", scale.toString());
        final JsonNode read = json(api.get("/v2/entities/products/" + product + "/productScale")).path("response");
        assertEquals(scaleName, read.path("name").asText(), read.toString());
        // The second size of the answer is expected to be large.
        final JsonNode large = read.path("productSizes").get(1);
        // Name and factor are joined with "|", so one assertion checks both and prints the whole
        // answer if it fails.
        assertEquals("large|1.5", large.path("name").asText() + "|" + large.path("factors").get(0).path("factor").asText(),
                read.toString());
    }

    @Test
    void savedImageLoadsWithItsBytes() throws Exception {
        // The image data is the bytes of a random UUID, sent Base64-encoded in the JSON.
        final byte[] data = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        final String id = api.saved("/v2/images/save", "{\"data\":\"" + Base64.getEncoder().encodeToString(data) + "\"}")
                .path("id").asText();
        final JsonNode loaded = json(api.get("/v2/images/load?imageId=" + id)).path("response");
        // binaryValue decodes the Base64 text of data, so the loaded bytes are compared with the
        // saved ones.
        assertArrayEquals(data, loaded.path("data").binaryValue(), loaded.toString());
    }

    @Test
    void assemblyChartAssemblesTheDishOfItsItem() throws Exception {
        final String dish = newProduct("PREPARED", "");
        final String goods = newProduct("GOODS", "");
        // The ISO date of today is used both as dateFrom and as the query date, so the chart is in
        // force on the date it is asked for.
        final String today = LocalDate.now().toString();
        api.saved("/v2/assemblyCharts/save", "{\"assembledProductId\":\"" + dish + "\",\"dateFrom\":\"" + today + "\","
                + "\"assembledAmount\":1,\"productWriteoffStrategy\":\"ASSEMBLE\",\"productSizeAssemblyStrategy\":\"COMMON\","
                + "\"items\":[{\"sortWeight\":0,\"productId\":\"" + goods + "\",\"amountIn\":0.25,\"amountMiddle\":0.25,"
                + "\"amountOut\":0.2,\"amountIn1\":0,\"amountOut1\":0,\"amountIn2\":0,\"amountOut2\":0,\"amountIn3\":0,"
                + "\"amountOut3\":0}]}");
        final JsonNode chart = json(api.get("/v2/assemblyCharts/getAssembled?date=" + today + "&productId=" + dish))
                .path("assemblyCharts").get(0);
        // stripTrailingZeros and toPlainString turn an answer such as 0.200 into "0.2", so the
        // amountOut compares as text.
        assertEquals(dish + "|" + goods + "|0.2", chart.path("assembledProductId").asText() + "|"
                + chart.path("items").get(0).path("productId").asText() + "|" + chart.path("items").get(0).path("amountOut")
                .decimalValue().stripTrailingZeros().toPlainString(), chart.toString());
    }

    @Test
    void assemblyChartIsFoundByADateTimeWithAZoneOffset() throws Exception {
        final String dish = newProduct("PREPARED", "");
        final String today = LocalDate.now().toString();
        api.saved("/v2/assemblyCharts/save", "{\"assembledProductId\":\"" + dish + "\",\"dateFrom\":\"" + today + "\","
                + "\"assembledAmount\":1,\"productWriteoffStrategy\":\"ASSEMBLE\",\"productSizeAssemblyStrategy\":\"COMMON\","
                + "\"items\":[{\"sortWeight\":0,\"productId\":\"" + newProduct("GOODS", "") + "\",\"amountIn\":1,\"amountMiddle\":1,"
                + "\"amountOut\":1,\"amountIn1\":0,\"amountOut1\":0,\"amountIn2\":0,\"amountOut2\":0,\"amountIn3\":0,"
                + "\"amountOut3\":0}]}");
        // %2B is the URL-encoded "+" of the offset, since a bare + in a query string decodes as a
        // space. The query asks for today at 12:00 at offset +03:00 and must still find the chart
        // saved from today's date.
        final JsonNode chart = json(api.get("/v2/assemblyCharts/getAssembled?date=" + today + "T12:00:00.000%2B03:00&productId="
                + dish)).path("assemblyCharts").get(0);
        assertEquals(dish, chart.path("assembledProductId").asText(), chart.toString());
    }
}
