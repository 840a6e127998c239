/*
 * REST API jobs of the back office's operations behind the licence checks (RestHarness): events added to the
 * journal, a pay-out, the OLAP report and its presets list, the store operations report and push subscriptions,
 * whose changes a local subscriber receives. Each test reads back what its own request made, through the API or the RPC services.
 */
package resto.api.v1;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingService;
import resto.back.accounting.ChartOfAccounts;
import resto.back.accounting.CounteragentType;
import resto.back.accounting.PayInOutType;
import resto.back.accounting.TransactionType;
import resto.back.reports.ServerCalls;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreRpc;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.front.CafeSetup;
import resto.localization.generated.RestoDbSetupResources;
import resto.replication.dao.ReplicationDao;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.api.v1.RestHarness.json;
import static resto.api.v1.RestHarness.xpath;

/**
 * Tests compare values read before and after their own request rather than absolute ones, because
 * the server is shared and other requests also change journals, balances and reports.
 */
class RestOperationsTest {

    /**
     * Started once in startServer before any test; every request and helper below goes through
     * this harness.
     */
    private static RestHarness api;

    @BeforeAll
    static void startServer() throws Exception {
        api = RestHarness.start();
    }

    @Test
    void addedEventIsReadFromTheJournal() throws Exception {
        // A random note makes the attribute value unique to this run, so the journal check cannot
        // be satisfied by an older event of the same type.
        final String note = UUID.randomUUID().toString();
        final HttpResponse<String> added = api.send("POST", "/events/add", "application/xml", "<eventsList><event><date>"
                + RestDocumentsTest.NOW + "</date><type>restApiTestEvent</type><attribute><name>note</name><value>" + note
                + "</value><type>java.lang.String</type></attribute></event></eventsList>");
        // The journal request filters only by event type, so the id returned here is what singles
        // out this run's event among all restApiTestEvent entries.
        final String id = xpath(added, "//event/id");
        final HttpResponse<String> journal = api.send("POST", "/events", "application/xml",
                "<eventsRequestData><events><event>restApiTestEvent</event></events></eventsRequestData>");
        assertEquals(note, xpath(journal, "//event[id='" + id + "']/attribute[name='note']/value"), journal.body());
    }

    @Test
    void payOutLeavesTheCashAccount() throws Exception {
        // a pay-out type as the back office makes one: from the cash registers to other expenses
        final ChartOfAccounts accounts = ConfigRpc.read(() -> CafeSetup.getCafe().getAccounts());
        final Account cash = accounts.getCashRegistersAccount();
        final PayInOutType type = new PayInOutType(Guid.next(), RestoDbSetupResources.DbSetup_PayInOutType_employeePayOut,
                accounts.getOtherExpense(), CounteragentType.NONE, TransactionType.PAYOUT, BigDecimal.ZERO, "", false);
        // Written by reflection with forced access after construction; this is what ties the
        // pay-out type to the cash account whose balance is checked below.
        FieldUtils.writeField(type, "chiefAccount", cash, true);
        // Stored through the RPC service, so the REST pay-out below can refer to the type by its
        // id.
        StoreRpc.op(AccountingService.class, "addPayInOutType", "payInOutType", new ByValue<>(type));
        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        // The balance before the pay-out is the baseline; only the drop of 12.34 is asserted.
        final BigDecimal before = balance(cash, department);
        api.saved("/v2/payInOuts/addPayOut", "{\"payOutTypeId\":\"" + type.getId() + "\",\"payOutDate\":\"" + LocalDate.now()
                + "\",\"departmentSumMap\":{\"" + department.getId() + "\":12.34}}");
        // The posting may land after the REST response, so the balance is polled until it moves.
        // For example, a balance of 100.00 must end at 87.66.
        final BigDecimal after = StoreRpc.eventually(() -> balance(cash, department), sum -> sum.compareTo(before) != 0);
        // compareTo rather than equals, so a result of 87.660 still matches 87.66 despite the
        // different scale.
        assertEquals(0, before.subtract(StoreRpc.dec("12.34")).compareTo(after), before + " -> " + after);
    }

    private static BigDecimal balance(Account account, DepartmentEntity department) {
        // Asks for the balance at now plus one day, so a pay-out dated today is already inside it.
        return StoreRpc.op(AccountingService.class, "getAccountBalanceForDepartment", "dateAt",
                new Date(System.currentTimeMillis() + DateUtils.MILLIS_PER_DAY), "account", account, "department", department);
    }

    @Test
    void olapReportSumsTheTransactionsOfToday() throws Exception {
        final Store store = StoreRpc.someStore();
        final Product goods = StoreRpc.newGoods("rest-olap");
        // The request sums Sum.Incoming per transaction type for today through tomorrow, keeping
        // only INVOICE transactions, so only invoice amounts count.
        final String report = "{\"reportType\":\"TRANSACTIONS\",\"buildSummary\":false,\"groupByRowFields\":[\"TransactionType\"],"
                + "\"aggregateFields\":[\"Sum.Incoming\"],\"filters\":{\"DateTime.DateTyped\":{\"filterType\":\"DateRange\","
                + "\"periodType\":\"CUSTOM\",\"from\":\"" + LocalDate.now() + "\",\"to\":\"" + LocalDate.now().plusDays(1)
                + "\"},\"TransactionType\":{\"filterType\":\"IncludeValues\",\"values\":[\"INVOICE\"]}}}";
        final BigDecimal before = invoiced(report);
        // The last argument, 21.00, is the amount the invoiced sum is expected to grow by.
        RestDocumentsTest.importInvoice("PROCESSED", store, StoreRpc.newSupplier(), goods, "7", "3.00", "21.00");
        final BigDecimal after = StoreRpc.eventually(() -> invoiced(report), sum -> sum.compareTo(before) != 0);
        assertEquals(0, before.add(StoreRpc.dec("21")).compareTo(after), before + " -> " + after);
    }

    @Test
    void olapReportWithoutAnEndDateRunsOnToToday() throws Exception {
        // No end date is given, so today's invoice only shows up if the server runs the report on
        // to today by itself.
        final String path = "/reports/olap?report=TRANSACTIONS&groupRow=TransactionType&agr=Sum.Incoming&from="
                + DateUtils.DATE_FORMAT.format(new Date());
        final double before = incoming(path);
        RestDocumentsTest.importInvoice("PROCESSED", StoreRpc.someStore(), StoreRpc.newSupplier(), StoreRpc.newGoods("rest-olap"),
                "7", "3.00", "21.00");
        // Waits for any change; a before of 100.0 must then become 121.0, within 0.001.
        final double after = StoreRpc.eventually(() -> incoming(path), sum -> sum != before);
        assertEquals(before + 21, after, 0.001);
    }

    private static double incoming(String path) {
        try {
            // number(.) = number(.) is false for NaN, so empty or non-numeric Sum.Incoming cells
            // are skipped instead of turning the whole XPath sum into NaN.
            return Double.parseDouble(xpath(api.get(path), "sum(//r/Sum.Incoming[number(.) = number(.)])"));
        } catch (Exception e) {
            // Checked failures become unchecked, so the helper can sit inside the polling lambda
            // without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void presetsListLeavesTheStoredPresetsFiltersAsTheyAre() throws Exception {
        // A fresh id and name let the list check find this preset; the DishName filter is the
        // single-value kind whose stored form is checked afterwards.
        final OlapReportSetting preset = new OlapReportSetting(Guid.next(), OlapReports.SALES,
                new LocalizableValue("rest-preset" + Guid.next()), new ArrayList<>(List.of("DishName")), new ArrayList<>(),
                new ArrayList<>(List.of("DishAmountInt")), new HashMap<>(Map.of("DishName", new FilterSingleValueCriteria<>("x"))), null);
        // The TypeToken carries the generic type ByValue<OlapReportSetting>, which a plain class
        // literal cannot express.
        ServerCalls.call("olapReport", "saveOrUpdateOlapReportPreset", ServerCalls.arg("preset",
                new TypeToken<ByValue<OlapReportSetting>>() {}.getType(), ByValue.wrap(preset)));
        // the list shows a single-value filter as an include-values one, on a copy of the preset
        final HttpResponse<String> presets = api.get("/v2/reports/olap/presets");
        assertTrue(presets.body().contains(preset.getId().toString()), presets.body());
        // Reads the stored preset straight from the server's entity manager; if the list had
        // converted the stored object rather than a copy, this filter would no longer be
        // single-value.
        assertTrue(ServerCalls.read(() -> RestoServiceLocator.get(EntityManager.class).get(OlapReportSetting.class, preset.getId())
                .getFilters().get("DishName")) instanceof FilterSingleValueCriteria);
    }

    private static BigDecimal invoiced(String report) {
        try {
            // If data is absent, path gives a missing node and the loop sees no rows, so the sum
            // is zero.
            final JsonNode data = json(api.send("POST", "/v2/reports/olap", RestHarness.JSON, report)).path("data");
            BigDecimal sum = BigDecimal.ZERO;
            for (JsonNode row : data) {
                // decimalValue of a row without Sum.Incoming is zero in Jackson, so such rows add
                // nothing.
                sum = sum.add(row.path("Sum.Incoming").decimalValue());
            }
            return sum;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void storeOperationsReportListsAnImportedInvoice() throws Exception {
        final Store store = StoreRpc.someStore();
        final Product goods = StoreRpc.newGoods("rest-report");
        // The returned document number is what the report row must show.
        final String number = RestDocumentsTest.importInvoice("PROCESSED", store, StoreRpc.newSupplier(), goods, "4", "2.50", "10.00");
        final String today = DateUtils.DATE_FORMAT.format(new Date());
        final String path = "/reports/storeOperations?dateFrom=" + today + "&dateTo=" + today + "&stores=" + store.getId();
        // Matches any element whose product child is the new goods; because the goods are new,
        // only this invoice's row can match.
        final String row = "//*[product='" + goods.getId() + "']";
        // The report may lag behind the import, so it is re-read until the goods appear in the
        // body.
        final HttpResponse<String> report = StoreRpc.eventually(() -> api.get(path), r -> r.body().contains(goods.getId().toString()));
        // number() normalises amounts such as 4.000 and 10.00, so the expected string reads like
        // "<number>|4|10".
        assertEquals(number + "|4|10", xpath(report, "concat(" + row + "/documentNum, '|', number(" + row + "/amount), '|', number("
                + row + "/sum))"), report.body());
    }

    /** Subscribes the subscriber to the positions of product groups, pushed every second. */
    private static void subscribe(Subscriber subscriber) throws Exception {
        // Sets the push manager switch in the running server's properties before every
        // subscription request.
        RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties().setProperty("push-manager-enabled", "true");
        // A unique alias per call keeps the subscriptions of different tests apart; only the
        // position of product groups is watched, pushed every second.
        api.saved("/v2/push/subscribe", "{\"subscriberAlias\":\"" + StoreRpc.uniqueName("rest-test") + "\",\"subscriberUrl\":\""
                + subscriber.url() + "\",\"notificationPeriodSec\":1,\"subscriptionEntities\":[{\"entityClassName\":"
                + "\"ProductGroup\",\"fields\":[{\"fieldName\":\"position\"}]}]}");
    }

    /** Saves a new product group at the position and returns it as the API gives it. */
    private static ObjectNode newGroup(int position) throws Exception {
        // The saved group comes back as an ObjectNode, so moveGroup can edit its position and send
        // the same node back.
        return (ObjectNode) api.saved("/v2/entities/products/group/save", "{\"name\":\"" + StoreRpc.uniqueName("push-group")
                + "\",\"position\":" + position + "}");
    }

    private static void moveGroup(ObjectNode group, int position) throws Exception {
        // put changes the given node itself, so the whole group, id included, is sent with the new
        // position.
        api.saved("/v2/entities/products/group/update", group.put("position", position).toString());
    }

    @Test
    void pushSubscriberReceivesTheChangeOfASubscribedEntity() throws Exception {
        // Closing the subscriber stops its local HTTP server, even when an assertion fails.
        try (Subscriber subscriber = new Subscriber()) {
            final ObjectNode group = newGroup(5);
            // The group exists before the subscription, so the change expected afterwards is the
            // move alone, reported as UPDATED.
            subscribe(subscriber);
            moveGroup(group, 7);
            final JsonNode change = subscriber.change(group.path("id").asText());
            assertEquals("UPDATED|7", change.path("change").asText() + "|" + change.path("fields").path("position").asText());
        }
    }

    @Test
    void entityCreatedAndUpdatedInOnePeriodIsPushedAsCreated() throws Exception {
        try (Subscriber subscriber = new Subscriber()) {
            // While refusing, posts get 503 and nothing is kept; the test expects the creation and
            // the move to arrive later as one CREATED change carrying position 7.
            subscriber.refusing = true;
            subscribe(subscriber);
            final ObjectNode group = newGroup(5);
            moveGroup(group, 7);
            subscriber.refusing = false;
            final JsonNode change = subscriber.change(group.path("id").asText());
            assertEquals("CREATED|7", change.path("change").asText() + "|" + change.path("fields").path("position").asText());
        }
    }

    /** A local push subscriber: keeps the changes of the posts it accepts, refuses (503) while told to. */
    private static final class Subscriber implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port, which url() reads back.
         */
        private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        private final BlockingQueue<JsonNode> changes = new LinkedBlockingQueue<>();
        /**
         * volatile because the test thread sets it while the server's handler thread reads it.
         */
        private volatile boolean refusing;

        Subscriber() throws IOException {
            server.createContext("/", exchange -> {
                // Read once, so the decision to keep changes and the status code agree even if the
                // flag flips mid-request.
                final boolean refused = refusing;
                if (!refused) {
                    // Each element of the changes array is queued; a body without changes adds
                    // nothing.
                    new ObjectMapper().readTree(exchange.getRequestBody()).path("changes").forEach(changes::add);
                }
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(refused ? 503 : 200, -1);
                exchange.close();
            });
            server.start();
        }

        String url() {
            // The "/" context matches every path, so /push reaches the handler.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/push";
        }

        /** The first change of the entity pushed within 20 s. */
        JsonNode change(String id) throws InterruptedException {
            // Changes of other entities are taken and discarded; each poll waits up to 20 s, so
            // the whole wait can be longer while other changes keep coming.
            for (JsonNode change = changes.poll(20, TimeUnit.SECONDS); change != null; change = changes.poll(20, TimeUnit.SECONDS)) {
                // Ids are compared ignoring case, so the same id in upper or lower case still
                // matches.
                if (id.equalsIgnoreCase(change.path("id").asText())) {
                    return change;
                }
            }
            throw new AssertionError("No change of " + id + " pushed");
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
