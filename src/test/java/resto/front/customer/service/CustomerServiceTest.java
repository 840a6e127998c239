/*
 * RPC services "customer", "CustomerEvents" and "brdDataLoading": customers are saved (keeping the
 * stored creation date), found, loaded, given consent and processing dates in batches (skipping
 * customers newer than the caller's revision), deleted, and loaded in bulk with the streets; the
 * customer-list export is recorded as a user event; the forced cloud exchange stops at its licence-id check.
 */
package resto.front.customer.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.back.store.api.CustomerImporterResult;
import resto.core.RestoServiceLocator;
import resto.customer.CustomerSearchRequest;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.service.BrdDataLoadingRequest;
import resto.front.delivery.service.BrdDataLoadingResponse;
import resto.iikonet.dao.IikoNetDao;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.readDb;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.withField;

/**
 * Each test starts the server and drives the customer RPC services, reading results back through
 * CustomerDao or, for user events, through a direct database connection.
 */
class CustomerServiceTest {

    /**
     * Generic type under which lists of customer ids are passed as RPC arguments.
     */
    private static final java.lang.reflect.Type GUIDS = new TypeToken<List<Guid>>() {}.getType();

    /**
     * Reads through CustomerDao's nullable getter and deep-clones the result, so a test can change
     * and resend the customer without touching the instance the dao returned.
     */
    private static Customer stored(Guid id) {
        return readDb(() -> XMLConverter.INSTANCE.deepClone(RestoServiceLocator.get(CustomerDao.class).getCustomerByIdNullable(id), false));
    }

    /**
     * Builds a customer with only a name and the given creation date, saves it through RPC and
     * returns the stored copy, so later calls work on what the server kept.
     */
    private static Customer saveNew(String name, Date created) {
        final Customer customer = new Customer(Guid.next(), null, name);
        customer.setDateCreated(created);
        call("customer", "saveCustomer", arg("customer", Customer.class, customer));
        return stored(customer.getId());
    }

    /**
     * Builds a search argument through the seven-argument CustomerSearchRequest constructor,
     * reached by reflection with setAccessible; only the id (fourth argument) and the anonymized
     * flag are set, the rest are null. Reflection failures are rethrown as IllegalStateException.
     */
    private static String search(Guid id, boolean anonymized) {
        try {
            final java.lang.reflect.Constructor<CustomerSearchRequest> constructor = CustomerSearchRequest.class
                    .getDeclaredConstructor(String.class, String.class, Collection.class, Guid.class, Guid.class, String.class, Boolean.class);
            constructor.setAccessible(true);
            return arg("request", CustomerSearchRequest.class, constructor.newInstance(null, null, null, id, null, null, anonymized));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A revision of Long.MAX_VALUE lets every listed customer through, while 0 skips them all, as
     * the zero count in the batch test shows.
     */
    private static String filter(Collection<Guid> ids, long revision) {
        return arg("customerIdsFilterInfo", CustomerIdsFilterInfo.class, new CustomerIdsFilterInfo(ids, revision));
    }

    @Test
    void savesFindsAndDeletesCustomers() {
        server();
        final Date created = DateUtils.toDate(java.time.LocalDate.of(2021, 3, 10));
        final Customer customer = saveNew("Customer " + UUID.randomUUID(), created);
        // The first save keeps the creation date the caller gave.
        assertEquals(created, customer.getDateCreated());
        // a later save keeps the stored creation date
        customer.setDateCreated(new Date());
        customer.setSurname("Surname");
        call("customer", "saveCustomer", arg("customer", Customer.class, customer));
        assertEquals(created, stored(customer.getId()).getDateCreated());
        assertEquals("Surname", stored(customer.getId()).getSurname());

        // A plain (non-anonymized) request finds the customer by id.
        final Customer found = call(Customer.class, "customer", "searchCustomer", search(customer.getId(), false));
        assertEquals(customer.getId(), found.getId());
        // an anonymized request does not get the customer by id
        assertNull(call(Customer.class, "customer", "searchCustomer", search(customer.getId(), true)));

        final List<Customer> customers = call(new TypeToken<List<Customer>>() {}.getType(), "customer", "getCustomers",
                arg("customersIds", GUIDS, List.of(customer.getId())));
        assertEquals(1, customers.size());
        // getCustomerById answers with a whole loading response; the customer is the first of its
        // customers.
        final BrdDataLoadingResponse byId = call(BrdDataLoadingResponse.class, "customer", "getCustomerById",
                arg("customerId", Guid.class, customer.getId()),
                arg("request", BrdDataLoadingRequest.class, new BrdDataLoadingRequest()));
        assertEquals(customer.getId(), byId.getCustomers().iterator().next().getId());

        // Bulk deletion takes a list of ids; the single-id call below restores the customer.
        call("customer", "setCustomersDeleted", arg("customerId", GUIDS, List.of(customer.getId())),
                "<deleted>true</deleted>");
        assertTrue(stored(customer.getId()).isDeleted());
        call("customer", "setCustomerDeleted", arg("customerId", Guid.class, customer.getId()),
                "<deleted>false</deleted>");
        assertFalse(stored(customer.getId()).isDeleted());
    }

    @Test
    void setsConsentAndProcessingDatesInBatches() {
        server();
        final Date created = DateUtils.toDate(java.time.LocalDate.of(2021, 3, 10));
        final Customer first = saveNew("Consent " + UUID.randomUUID(), created);
        final Customer second = saveNew("Consent " + UUID.randomUUID(), created);
        // The first customer is listed twice, yet the batch below reports 2, so each customer
        // counts once.
        final List<Guid> ids = List.of(first.getId(), second.getId(), first.getId());

        // 30 days after the creation date 2021-03-10: 21 days reach March 31, 9 more reach April
        // 9, the consent end checked next.
        final Integer byCreated = call(Integer.class, "customer", "setCustomerConsentDatesByCreated",
                filter(ids, Long.MAX_VALUE), "<daysAfterCreated>30</daysAfterCreated>");
        assertEquals(2, byCreated);
        assertEquals(DateUtils.toDate(java.time.LocalDate.of(2021, 4, 9)), stored(first.getId()).getConsentDateTo());
        // Setting consent dates also sets the personal data consent flag to true.
        assertEquals(Boolean.TRUE, stored(first.getId()).getPersonalDataConsent());

        // customers changed after the caller's revision are left alone
        assertEquals(0, (int) call(Integer.class, "customer", "setCustomerConsentDates", filter(ids, 0),
                arg("consentDateFrom", Date.class, created), arg("consentDateTo", Date.class, created)));

        final Date from = DateUtils.toDate(java.time.LocalDate.of(2022, 1, 1));
        final Date to = DateUtils.toDate(java.time.LocalDate.of(2022, 2, 1));
        // With newConsent false the second customer's consent flag becomes false and its
        // processing period ends on the given date.
        assertEquals(2, (int) call(Integer.class, "customer", "setCustomerProcessingDates", filter(ids, Long.MAX_VALUE),
                "<newConsent>false</newConsent>", arg("processingDateFrom", Date.class, from),
                arg("processingDateTo", Date.class, to)));
        assertEquals(to, stored(second.getId()).getProcessingDateTo());
        assertEquals(Boolean.FALSE, stored(second.getId()).getPersonalDataConsent());
        // Only the first customer is listed, so the count is 1.
        assertEquals(1, (int) call(Integer.class, "customer", "setCustomerConsentDates",
                filter(List.of(first.getId()), Long.MAX_VALUE), arg("consentDateFrom", Date.class, from),
                arg("consentDateTo", Date.class, to)));
        assertEquals(from, stored(first.getId()).getConsentDateFrom());
    }

    @Test
    void loadsCustomersAndStreetsInBulk() {
        server();
        final Customer customer = saveNew("Bulk " + UUID.randomUUID(), new Date());
        // Only customersRevision is set, to 0 through withField; the answer includes the new
        // customer and no streets.
        final BrdDataLoadingResponse byDbRevision = call(BrdDataLoadingResponse.class, "brdDataLoading", "getAllBrdData",
                arg("request", BrdDataLoadingRequest.class, withField(new BrdDataLoadingRequest(), "customersRevision", 0)));
        assertTrue(byDbRevision.getCustomers().stream().anyMatch(c -> c.getId().equals(customer.getId())));
        assertTrue(byDbRevision.getStreets().isEmpty());

        // Only the local revision is set, as a long 0; the answer has customers and a positive
        // customers local revision, but no streets local revision.
        final BrdDataLoadingResponse byLocalRevision = call(BrdDataLoadingResponse.class, "brdDataLoading", "getAllBrdData",
                arg("request", BrdDataLoadingRequest.class, withField(new BrdDataLoadingRequest(), "customersLocalRevision", 0L)));
        assertFalse(byLocalRevision.getCustomers().isEmpty());
        assertNotNull(byLocalRevision.getCustomersLocalRevision());
        assertTrue(byLocalRevision.getCustomersLocalRevision() > 0);
        assertNull(byLocalRevision.getStreetsLocalRevision());
    }

    @Test
    void recordsCustomersExportAndForcedCloudExchangeStopsWithoutLicenceId() throws Exception {
        // The fixture is kept for its database name, which the event count needs.
        final ServerFixture fixture = server();
        // Counted before and compared after, since other tests may already have recorded events of
        // this type in the same database.
        final long before = events(fixture, "customersListExcelExport");
        call("CustomerEvents", "fireCustomersListExcelExported");
        assertEquals(before + 1, events(fixture, "customersListExcelExport"));

        // without a licence id the exchanger returns before its exchange (which resto.iikonet.CloudExchangeClientsTest
        // tests from behind that check): no result, and neither the exchange nor a failed one is recorded
        assertNull(call(CustomerImporterResult.class, "customer", "forceExchangeIikoBiz"));
        assertNull(readDb(() -> RestoServiceLocator.get(IikoNetDao.class).getIikoNetCustomersExchangeEvent()));
        assertEquals(0, events(fixture, "customersExchangeEvent"));
    }

    /**
     * Counts UserEvent rows of one event type over a direct JDBC connection to the fixture's
     * PostgreSQL database, separate from the server's own session; try-with-resources closes the
     * result set, statement and connection in turn. count(*) always returns one row, so the result
     * of next() is not checked.
     */
    private static long events(ServerFixture fixture, String type) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + ServerFixture.DB_HOST + "/"
                + fixture.getDbName(), ServerFixture.DB_USER, ServerFixture.DB_PASSWORD);
             PreparedStatement statement = connection.prepareStatement("SELECT count(*) FROM UserEvent WHERE eventType = ?")) {
            statement.setString(1, type);
            try (ResultSet count = statement.executeQuery()) {
                count.next();
                return count.getLong(1);
            }
        }
    }
}
