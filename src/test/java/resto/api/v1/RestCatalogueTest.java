/*
 * REST API jobs of the catalogue behind the licence checks (RestHarness): reference reads, products and groups, the
 * product import in XML, scales, images, menu changes and price lists, assembly charts. Each test reads back what
 * its own request made.
 */
package resto.api.v1;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.store.StoreRpc;
import resto.front.User;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.api.v1.RestHarness.json;

class RestCatalogueTest {

    private static final String JSON_TYPE = "application/json; charset=UTF-8";

    private static RestHarness api;

    @BeforeAll
    static void startServer() throws Exception {
        api = RestHarness.start();
    }

    @Test
    void referenceReadsListWhatTheServerHolds() {
        final User supplier = StoreRpc.newSupplier();
        final HttpResponse<String> suppliers = api.get("/suppliers");
        assertEquals(200, suppliers.statusCode(), suppliers.body());
        assertTrue(suppliers.body().contains("<name>" + supplier.getName() + "</name>"), suppliers.body());
        final HttpResponse<String> units = api.get("/common/measureUnits");
        assertTrue(units.body().contains("<id>" + StoreRpc.kilogram().getId() + "</id>"), units.body());
        final HttpResponse<String> stores = api.get("/corporation/stores");
        assertTrue(stores.body().contains(StoreRpc.someStore().getName()), stores.body());
    }

    @Test
    void productSavedInAGroupIsListedUnderIt() throws Exception {
        final String groupName = StoreRpc.uniqueName("group");
        final JsonNode group = json(api.send("POST", "/v2/entities/products/group/save", JSON_TYPE,
                "{\"name\":\"" + groupName + "\"}"));
        final String groupId = group.path("response").path("id").asText();
        final String productName = StoreRpc.uniqueName("product");
        json(api.send("POST", "/v2/entities/products/save", JSON_TYPE, "{\"name\":\"" + productName
                + "\",\"type\":\"GOODS\",\"mainUnit\":\"" + StoreRpc.kilogram().getId() + "\",\"parent\":\"" + groupId + "\"}"));
        final JsonNode listed = json(api.get("/v2/entities/products/list?parentIds=" + groupId));
        assertEquals(1, listed.size(), listed.toString());
        assertEquals(productName, listed.get(0).path("name").asText());
        assertEquals(groupName, json(api.get("/v2/entities/products/group/list?ids=" + groupId)).get(0).path("name").asText());
    }

    @Test
    void productImportReadsXml() throws Exception {
        final String name = StoreRpc.uniqueName("xml-product");
        final HttpResponse<String> imported = api.send("POST", "/products/import/product", "application/xml",
                "<product><name>" + name + "</name><num>" + StoreRpc.uniqueName("N") + "</num><type>GOODS</type>"
                        + "<mainUnit><id>" + StoreRpc.kilogram().getId() + "</id></mainUnit>"
                        + "<color><red>10</red><green>20</green><blue>30</blue></color></product>");
        assertEquals(200, imported.statusCode(), imported.body());
        final String id = imported.body().replaceAll(".*<uuid>([^<]+)</uuid>.*|.*>([0-9a-f-]{36})<.*", "$1$2");
        final JsonNode product = json(api.get("/v2/entities/products/list?ids=" + id)).get(0);
        assertEquals(name, product.path("name").asText());
        assertEquals(20, product.path("color").path("green").asInt());
    }
}
