/*
 * REST API jobs of the store documents behind the licence checks (RestHarness): invoice import (incoming and
 * outgoing, their item prices kept, a missing item sum made of price and amount), its export and unprocessing,
 * the inventory check, write-offs, internal transfers, menu changes and price lists, EDI orders. Each test makes
 * its own goods and documents and reads them back through the API (the export reads the database, so it waits for the flush).
 */
package resto.api.v1;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreRpc;
import resto.chain.corporation.DepartmentEntity;
import resto.config.CookingPlaceType;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.edi.GlnHelper;
import resto.edi.service.EdiService;
import resto.front.CafeSetup;
import resto.front.User;
import resto.replication.dao.ReplicationDao;
import resto.web.UsersService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.api.v1.RestHarness.json;
import static resto.api.v1.RestHarness.xpath;

class RestDocumentsTest {

    static final String NOW = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).minusMinutes(5)
            .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

    private static RestHarness api;

    @BeforeAll
    static void startServer() throws Exception {
        api = RestHarness.start();
    }

    /** Imports an incoming invoice of the items (product, amount, price, sum or null) and returns its number. */
    static String importInvoice(String status, Store store, User supplier, Object... items) throws Exception {
        final StringBuilder xml = new StringBuilder("<document><documentNumber>" + StoreRpc.uniqueName("in")
                + "</documentNumber><dateIncoming>" + NOW + "</dateIncoming><status>" + status + "</status><supplier>"
                + supplier.getId() + "</supplier><defaultStore>" + store.getId() + "</defaultStore><items>");
        for (int i = 0; i < items.length; i += 4) {
            xml.append("<item><product>").append(((Product) items[i]).getId()).append("</product><amount>")
                    .append(items[i + 1]).append("</amount><price>").append(items[i + 2]).append("</price>")
                    .append(items[i + 3] == null ? "" : "<sum>" + items[i + 3] + "</sum>").append("</item>");
        }
        final JsonNode result = json(post("/documents/import/incomingInvoice", xml.append("</items></document>").toString()));
        assertTrue(result.path("valid").asBoolean(), result.toString());
        return result.path("documentNumber").asText();
    }

    static HttpResponse<String> post(String path, String xml) throws Exception {
        return RestHarness.start().send("POST", path, "application/xml", xml);
    }

    /** The incoming invoice of the number as the export gives it. */
    private static HttpResponse<String> exported(String number) throws Exception {
        return exported("incomingInvoice", number);
    }

    /** The invoice of the type (incomingInvoice, outgoingInvoice) and number as the export gives it. */
    private static HttpResponse<String> exported(String type, String number) throws Exception {
        BackRpc.awaitFlush();
        final HttpResponse<String> invoices = api.get("/documents/export/" + type + "/byNumber?currentYear=true&number=" + number);
        assertEquals("1", xpath(invoices, "count(/*/document)"), invoices.body());
        return invoices;
    }

    /** The price and sum of the first two items of an exported invoice, "price|sum|price|sum". */
    private static String itemPrices(HttpResponse<String> invoice) throws Exception {
        return xpath(invoice, "concat(number(//item[1]/price), '|', number(//item[1]/sum), '|', "
                + "number(//item[2]/price), '|', number(//item[2]/sum))");
    }

    @Test
    void importedInvoiceAddsItsItemsToTheStore() throws Exception {
        goodsOn(StoreRpc.someStore(), "rest-in");
    }

    @Test
    void importedInvoiceKeepsItsItemPrices() throws Exception {
        final Product first = StoreRpc.newGoods("rest-price");
        final Product second = StoreRpc.newGoods("rest-price");
        final HttpResponse<String> invoice = exported(importInvoice("NEW", StoreRpc.someStore(), StoreRpc.newSupplier(),
                first, "12", "1.10", "13.20", second, "3", "1.00", "3.00"));
        assertEquals("1.1|13.2|1|3", itemPrices(invoice), invoice.body());
    }

    @Test
    void importedItemsWithoutSumsCostTheirPriceTimesAmount() throws Exception {
        final Store store = StoreRpc.someStore();
        final Product first = StoreRpc.newGoods("rest-no-sum");
        final HttpResponse<String> invoice = exported(importInvoice("PROCESSED", store, StoreRpc.newSupplier(),
                first, "3", "2.45", null, StoreRpc.newGoods("rest-no-sum"), "2", "1.75", null));
        assertEquals("2.45|7.35|1.75|3.5", itemPrices(invoice), invoice.body());
        assertEquals(0, StoreRpc.dec("7.35").compareTo(StoreRpc.byId(StoreRpc.awaitBalance(store, first, "3").getSums(), first)));

        final String number = StoreRpc.uniqueName("in");
        final HttpResponse<String> refused = post("/documents/import/incomingInvoice", "<document><documentNumber>" + number
                + "</documentNumber><dateIncoming>" + NOW + "</dateIncoming><status>PROCESSED</status><supplier>"
                + StoreRpc.newSupplier().getId() + "</supplier><defaultStore>" + store.getId() + "</defaultStore><items><item><product>"
                + first.getId() + "</product><price>2.45</price></item></items></document>");
        assertEquals(400, refused.statusCode(), refused.body());
        BackRpc.awaitFlush();
        assertEquals("0", xpath(api.get("/documents/export/incomingInvoice/byNumber?currentYear=true&number=" + number),
                "count(/*/document)"));
    }

    @Test
    void importedOutgoingInvoiceKeepsItsItemPrices() throws Exception {
        final StringBuilder xml = new StringBuilder("<document><documentNumber>" + StoreRpc.uniqueName("out")
                + "</documentNumber><dateIncoming>" + NOW + "</dateIncoming><status>NEW</status><counteragentId>"
                + StoreRpc.newSupplier().getId() + "</counteragentId><defaultStoreId>" + StoreRpc.someStore().getId()
                + "</defaultStoreId><items>");
        for (String[] item : new String[][]{{"12", "2.50", "30.00"}, {"3", "4.00", "12.00"}}) {
            xml.append("<item><productId>").append(StoreRpc.newGoods("rest-out-price").getId()).append("</productId><amount>")
                    .append(item[0]).append("</amount><price>").append(item[1]).append("</price><sum>").append(item[2])
                    .append("</sum></item>");
        }
        final JsonNode result = json(post("/documents/import/outgoingInvoice", xml.append("</items></document>").toString()));
        assertTrue(result.path("valid").asBoolean(), result.toString());
        final HttpResponse<String> invoice = exported("outgoingInvoice", result.path("documentNumber").asText());
        assertEquals("2.5|30|4|12", itemPrices(invoice), invoice.body());
    }

    @Test
    void unprocessedInvoiceIsExportedAsNewAndLeavesTheStore() throws Exception {
        final Store store = StoreRpc.someStore();
        final Product goods = StoreRpc.newGoods("rest-unprocess");
        final User supplier = StoreRpc.newSupplier();
        final String number = importInvoice("PROCESSED", store, supplier, goods, "5", "2.00", "10.00");
        assertEquals("PROCESSED", xpath(exported(number), "//status"));
        final JsonNode undone = json(post("/documents/unprocess/incomingInvoice", "<document><documentNumber>" + number
                + "</documentNumber><dateIncoming>" + NOW + "</dateIncoming><supplier>" + supplier.getId()
                + "</supplier><defaultStore>" + store.getId() + "</defaultStore><items/></document>"));
        assertTrue(undone.path("valid").asBoolean(), undone.toString());
        assertEquals("NEW", xpath(exported(number), "//status"));
        StoreRpc.awaitBalance(store, goods, "0");
    }

    @Test
    void inventoryCheckTellsTheShortageWithoutSavingIt() throws Exception {
        final Store store = StoreRpc.someStore();
        final Product goods = goodsOn(store, "rest-inventory");
        final HttpResponse<String> checked = post("/documents/check/incomingInventory", "<document><documentNumber>"
                + StoreRpc.uniqueName("inv") + "</documentNumber><dateIncoming>"
                + LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                + "</dateIncoming><status>PROCESSED</status><storeId>" + store.getId() + "</storeId><items><item>"
                + "<status>SAVE</status><productId>" + goods.getId() + "</productId><amountGross>10</amountGross>"
                + "</item></items></document>");
        assertEquals("true|12|-2", xpath(checked, "concat(//valid, '|', number(//item/expectedAmount), '|', "
                + "number(//item/differenceAmount))"), checked.body());
        StoreRpc.awaitBalance(store, goods, "12");
    }

    /** A store of the fresh database other than StoreRpc.someStore() (DbSetup makes the kitchen and bar stores). */
    private static Store otherStore() {
        final Store some = StoreRpc.someStore();
        final EntityManager em = StoreRpc.entityManager();
        return em.callTransactedReadonly(() -> em.getAll(Store.class).stream()
                .filter(store -> !store.isDeleted() && !store.getId().equals(some.getId())).findFirst().orElseThrow());
    }

    /** Goods with 12 kg on the store, brought by an imported invoice. */
    private static Product goodsOn(Store store, String prefix) throws Exception {
        final Product goods = StoreRpc.newGoods(prefix);
        importInvoice("PROCESSED", store, StoreRpc.newSupplier(), goods, "12", "1.10", "13.20");
        StoreRpc.awaitBalance(store, goods, "12");
        return goods;
    }

    @Test
    void writeoffTakesItsItemsFromTheStore() throws Exception {
        final Store store = StoreRpc.someStore();
        final Product goods = goodsOn(store, "rest-writeoff");
        final Account account = ConfigRpc.read(() -> CafeSetup.getCafe().getAccounts().getOtherExpense());
        final JsonNode writeoff = api.saved("/v2/documents/writeoff", "{\"dateIncoming\":\"" + NOW + "\",\"status\":\"PROCESSED\","
                + "\"storeId\":\"" + store.getId() + "\",\"accountId\":\"" + account.getId() + "\",\"items\":[{\"num\":1,"
                + "\"productId\":\"" + goods.getId() + "\",\"amountFactor\":1,\"amount\":2}]}");
        StoreRpc.awaitBalance(store, goods, "10");
        final JsonNode read = json(api.get("/v2/documents/writeoff/byId?id=" + writeoff.path("id").asText()));
        assertEquals(2, read.path("items").get(0).path("amount").asInt(), read.toString());
    }

    @Test
    void internalTransferMovesItsItemsBetweenStores() throws Exception {
        final Store from = StoreRpc.someStore();
        final Store to = otherStore();
        final Product goods = goodsOn(from, "rest-transfer");
        final JsonNode transfer = api.saved("/v2/documents/internalTransfer", "{\"dateIncoming\":\"" + NOW + "\",\"status\":"
                + "\"PROCESSED\",\"storeFromId\":\"" + from.getId() + "\",\"storeToId\":\"" + to.getId() + "\",\"items\":[{"
                + "\"num\":1,\"productId\":\"" + goods.getId() + "\",\"amount\":5}]}");
        StoreRpc.awaitBalance(from, goods, "7");
        StoreRpc.awaitBalance(to, goods, "5");
        final JsonNode read = json(api.get("/v2/documents/internalTransfer/byId?id=" + transfer.path("id").asText()));
        assertEquals(to.getId().toString(), read.path("storeToId").asText(), read.toString());
    }

    @Test
    void menuChangeSetsThePriceOfItsDish() throws Exception {
        final EntityManager em = StoreRpc.entityManager();
        final CookingPlaceType place = em.callTransactedReadonly(() -> em.getAll(CookingPlaceType.class).stream()
                .filter(type -> !type.isDeleted()).findFirst().orElseThrow());
        final String dish = api.saved("/v2/entities/products/save", "{\"name\":\"" + StoreRpc.uniqueName("rest-menu")
                + "\",\"type\":\"DISH\",\"mainUnit\":\"" + StoreRpc.kilogram().getId() + "\",\"placeType\":\"" + place.getId()
                + "\"}").path("id").asText();
        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        api.saved("/v2/documents/menuChange", "{\"dateIncoming\":\"" + LocalDate.now() + "\",\"status\":\"PROCESSED\",\"items\":[{"
                + "\"num\":1,\"departmentId\":\"" + department.getId() + "\",\"productId\":\"" + dish
                + "\",\"including\":true,\"price\":123.45}]}");
        // the price list reads the database, which the document reaches with the next flush
        BackRpc.awaitFlush();
        final JsonNode prices = json(api.get("/v2/price?dateFrom=" + LocalDate.now() + "&departmentId=" + department.getId()))
                .path("response");
        for (JsonNode product : prices) {
            if (dish.equals(product.path("productId").asText())) {
                assertEquals(0, StoreRpc.dec("123.45").compareTo(product.path("prices").get(0).path("price").decimalValue()),
                        product.toString());
                return;
            }
        }
        throw new AssertionError("No price of " + dish + ": " + prices);
    }

    @Test
    void ediOrderIsListedWithItsItems() throws Exception {
        final Guid system = Guid.next();
        StoreRpc.op(EdiService.class, "createExternalEdiSystem", "id", system, "name", StoreRpc.uniqueName("edi"));
        final User seller = new User(Guid.next(), StoreRpc.uniqueName("edi-seller"));
        seller.setSupplier(true);
        // a new GLN: twelve digits and the check digit the server accepts
        final String glnStart = String.format("%012d", System.nanoTime() % 1_000_000_000_000L);
        seller.setGln(IntStream.range(0, 10).mapToObj(digit -> glnStart + digit).filter(GlnHelper::isGlnValid).findFirst().orElseThrow());
        StoreRpc.op(UsersService.class, "createUser", "user", new ByValue<>(seller));
        final Product goods = StoreRpc.newGoods("rest-edi");
        final EntityManager em = StoreRpc.entityManager();
        // the server numbers the new goods itself
        final String article = em.callTransactedReadonly(() -> em.getStrict(Product.class, goods.getId()).getNum());
        final String number = StoreRpc.uniqueName("edi");
        final String orders = "/edi/" + system + "/orders/";
        final HttpResponse<String> created = post(orders + "create", "<order><number>" + number + "</number><date>" + NOW
                + "</date><seller><gln>" + seller.getGln() + "</gln></seller><buyer><guid>" + StoreRpc.someStore().getId()
                + "</guid></buyer><deliveryInfo/><lineItems><lineItem><lineNumber>1</lineNumber><internalBuyerCode>"
                + article + "</internalBuyerCode><requestedQuantity><quantity>4</quantity><measureUnit>KG</measureUnit>"
                + "</requestedQuantity><sumWithVat>20</sumWithVat></lineItem><totalSumWithVat>20</totalSumWithVat></lineItems></order>");
        assertEquals(number, xpath(created, "//order/number"), created.body());
        // the list reads the database, which the order reaches with the next flush
        BackRpc.awaitFlush();
        final HttpResponse<String> listed = api.get(orders + "list");
        assertEquals("4", xpath(listed, "number(//order[number='" + number + "']//lineItem/requestedQuantity/quantity)"),
                listed.body());
    }
}
