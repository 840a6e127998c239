/*
 * Serves the remote "customer" operations: searching for one customer, returning BRD data narrowed
 * to a single customer, saving customers, toggling their deleted flag, running the importer
 * exchange, and bulk-editing consent and processing dates. The three bulk editors hand
 * batchUpdateCustomers a predicate that both changes a customer and reports whether it did. That
 * helper removes duplicate ids, caps them at the corporation batch size and stages them in a temp
 * table keyed by the request token. It then loads the matching customers, skips any newer than the
 * caller's revision, saves the changed ones and always clears its temp rows. Each bulk editor then
 * fires one mass-processing event carrying the count.
 */
package resto.front.customer.service;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.store.api.CustomerImporterResult;
import resto.back.store.api.CustomersImporterClient;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.PersonalDataProcessingSettings;
import resto.core.RestoServiceLocator;
import resto.customer.CustomerSearchRequest;
import resto.customer.CustomerSearcher;
import resto.customer.CustomerSearcherType;
import resto.db.Guid;
import resto.db.RestoTemp;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.service.BrdDataLoadingRequest;
import resto.front.delivery.service.BrdDataLoadingResponse;
import resto.front.delivery.service.BrdDataLoadingService;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.ExceptionTestUtil;
import resto.utils.LocalRevisionHelper;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "customer")
public class CustomerService {
    public static final RestoLogger LOG = RestoLogger.getLogger();

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    @Nullable
    public static Customer searchCustomer(@Arg("request") @NotNull CustomerSearchRequest request) {
        CustomerSearcher searcher = RestoServiceLocator.get(CustomerSearcher.class);
        // Ids are converted only when the request carries them; otherwise null is passed, so the
        // searcher works from the other fields.
        UUID externalId = request.getExternalId() == null ? null : Guid.toUUID(request.getExternalId());
        UUID internalId = request.getId() == null ? null : Guid.toUUID(request.getId());
        // The result is returned as is, so null comes back when the searcher matches nobody.
        return searcher.searchCustomer(
                externalId,
                internalId,
                request.getName(),
                request.getSurname(),
                request.getPhone(),
                request.getAdditionalPhones(),
                request.isAnonymized(),
                null,
                CustomerSearcherType.ORDER_REQUEST,
                null);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @NotNull
    public static BrdDataLoadingResponse getCustomerById(@Arg("customerId") @NotNull Guid customerId, @Arg("request") @NotNull BrdDataLoadingRequest request) {
        BrdDataLoadingResponse brdDataLoadingResponse = BrdDataLoadingService.getAllBrdData(request);
        // The full BRD load may contain many customers; the list is emptied so the response holds
        // only the one asked for.
        brdDataLoadingResponse.getCustomers().clear();

        CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);
        Customer customer = customerDao.getCustomerById(customerId);
        brdDataLoadingResponse.getCustomers().add(customer);

        return brdDataLoadingResponse;
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void saveCustomer(@Arg("customer") @NotNull Customer customer) {
        // Test-exception hook, checked against the customer's name before any database read; it is
        // active only when the property allows test exceptions.
        if (RestoServiceLocator.get(RestoProperties.class).isAllowTestExceptions()) {
            ExceptionTestUtil.assertNewTestException(customer.getName());
        }

        CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);
        // The stored copy, or null, decides between merge and saveOrUpdate. Events are fired
        // before setCreatedTime runs, so they compare the incoming object with its own dateCreated
        // against the stored one.
        Customer oldCustomer = customerDao.getCustomerByIdNullable(customer.getId());
        CustomerEvents.fireCustomerEventsIfNecessary(customer, oldCustomer);
        setCreatedTime(customer, oldCustomer);
        if (oldCustomer != null) {
            customerDao.mergeCustomer(customer);
        } else {
            customerDao.saveOrUpdateCustomer(customer);
        }
    }

    /**
     * Keeps the stored creation date when one exists. A new customer keeps the date it was sent
     * with, or gets the current time if it has none. An existing customer whose stored date is
     * null keeps whatever date it arrived with.
     */
    private static void setCreatedTime(@NotNull Customer savingCustomer, @Nullable Customer oldCustomer) {
        if (oldCustomer != null) {
            if (oldCustomer.getDateCreated() != null) {
                savingCustomer.setDateCreated(oldCustomer.getDateCreated());
            }
        } else if (savingCustomer.getDateCreated() == null) {
            savingCustomer.setDateCreated(new Date());
        }
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void setCustomerDeleted(@Arg("customerId") @NotNull Guid customerId, @Arg("deleted") boolean deleted) {
        CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);
        Customer customer = customerDao.getCustomerById(customerId);
        customer.setDeleted(deleted);
        customerDao.saveOrUpdateCustomer(customer);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void setCustomersDeleted(@Arg("customerId") @NotNull Collection<Guid> customersIds, @Arg("deleted") boolean deleted) {
        CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);
        // Each id is loaded and saved one by one, with no cap or duplicate removal, so a repeated
        // id is loaded and saved again.
        for (Guid customerId : customersIds) {
            Customer customer = customerDao.getCustomerById(customerId);
            customer.setDeleted(deleted);
            customerDao.saveOrUpdateCustomer(customer);
        }
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = false, requiresSync = false)
    public static List<Customer> getCustomers(@Arg("customersIds") @NotNull List<Guid> customersIds) {
        CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);
        List<Customer> customers = customerDao.getCustomersByIds(customersIds);
        return customers;
    }

    @Op
    @NotTransacted
    public static CustomerImporterResult forceExchangeIikoBiz() {
        // The importer is fetched by its service name; its exchange result is returned unchanged.
        CustomersImporterClient importer = RestoServiceLocator.getInstance().getService(CustomersImporterClient.class, "iikoBizCustomersExchanger");
        return importer.doExchange(true);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static int setCustomerConsentDatesByCreated(@Arg("customerIdsFilterInfo") @NotNull CustomerIdsFilterInfo customerIdsFilterInfo,
                                                       @Arg("daysAfterCreated") int daysAfterCreated) {

        // Customers without a creation date make the predicate return false, so they are neither
        // saved nor counted. Example: created 10 March with daysAfterCreated 30 gives consent from
        // 10 March to 9 April, with the time of day dropped by the LocalDate conversion.
        int processedCustomers = batchUpdateCustomers(customerIdsFilterInfo, customer -> {
            Date dateCreated = customer.getDateCreated();
            if (dateCreated != null) {
                LocalDate consentDayFrom = DateUtils.toLocalDate(dateCreated);
                LocalDate consentDayTo = consentDayFrom.plusDays(daysAfterCreated);
                customer.setConsentDateFrom(DateUtils.toDate(consentDayFrom));
                customer.setConsentDateTo(DateUtils.toDate(consentDayTo));
                customer.setPersonalDataConsent(true);
                return true;
            }
            return false;
        });

        // The count can be lower than the number of ids requested, because of the batch cap,
        // revision skips and missing creation dates.
        CustomerEvents.fireMassProcessingEvent(processedCustomers, false, null, null, daysAfterCreated);

        return processedCustomers;
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static int setCustomerConsentDates(@Arg("customerIdsFilterInfo") @NotNull CustomerIdsFilterInfo customerIdsFilterInfo,
                                              @Arg("consentDateFrom") @NotNull Date consentDateFrom,
                                              @Arg("consentDateTo") @NotNull Date consentDateTo) {

        // Every loaded customer gets the same range, so only the cap and the revision check lower
        // the count.
        int processedCustomers = batchUpdateCustomers(customerIdsFilterInfo, customer -> {
            customer.setConsentDateFrom(consentDateFrom);
            customer.setConsentDateTo(consentDateTo);
            customer.setPersonalDataConsent(true);
            return true;
        });

        // Passes -1 in the day-count slot, since no offset applies here.
        CustomerEvents.fireMassProcessingEvent(processedCustomers, false, consentDateFrom, consentDateTo, -1);

        return processedCustomers;
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static int setCustomerProcessingDates(@Arg("customerIdsFilterInfo") @NotNull CustomerIdsFilterInfo customerIdsFilterInfo,
                                                 @Arg("newConsent") @Nullable Boolean newConsent,
                                                 @Arg("processingDateFrom") @NotNull Date processingDateFrom,
                                                 @Arg("processingDateTo") @NotNull Date processingDateTo) {

        // A null newConsent leaves each customer's consent flag as it was; only the processing
        // dates always change.
        int processedCustomers = batchUpdateCustomers(customerIdsFilterInfo, customer -> {
            customer.setProcessingDateFrom(processingDateFrom);
            customer.setProcessingDateTo(processingDateTo);
            if(newConsent != null) {
                customer.setPersonalDataConsent(newConsent);
            }
            return true;
        });

        // The true flag and the null dates set this event apart from the two consent-date events.
        CustomerEvents.fireMassProcessingEvent(processedCustomers, true, null, null, -1);

        return processedCustomers;
    }

    private static int batchUpdateCustomers(@NotNull CustomerIdsFilterInfo customerIdsFilterInfo, @NotNull Predicate<Customer> updateAction) {

        CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);

        // The request token is the key that isolates this call's temp rows. If it does not parse,
        // requireNonNull throws before anything is written.
        Guid requestId = Objects.requireNonNull(Guid.parseUUID(MdcUtils.getRequestToken()));

        // The same JDBC connection is used for filling and for clearing the temp data.
        Connection connection = HibernateSession.getJDBCConnection();

        PersonalDataProcessingSettings settings = CorporationService.getCorporation().getPersonalDataProcessingSettings();

        // The LinkedHashSet drops duplicates but keeps first-seen order, so the cap counts
        // distinct ids. Example: [a, b, a, c] becomes [a, b, c].
        List<Guid> customerIds = new ArrayList<>(new LinkedHashSet<>(customerIdsFilterInfo.getCustomerIds()));

        // A batch size of zero or less means no cap.
        int batchSize = settings.getCustomerUpdateBatchSize();
        if(batchSize > 0 && customerIds.size() > batchSize) {
            // Only the first batchSize ids are processed; the rest are dropped, with only the
            // debug line below noting it. Example: five distinct ids with batch size 2 keeps the
            // first two.
            customerIds = customerIds.subList(0, batchSize);
        }

        LOG.debug.format("Going to batch process first %d customers of %d requested", customerIds.size(), customerIdsFilterInfo.getCustomerIds().size());

        try {
            //Provide list of ids to persist them in temp table
            RestoTemp.fillData(connection, requestId, customerIds);

            // Customers are selected through a subquery on the temp table rather than an in-list
            // of ids. Ids with no stored customer simply produce no row.
            List<Customer> customers = TypedCriteria
                    .forClass(Customer.class)
                    .add(Customer.ID.isIn(RestoTemp.detachedCriteria(requestId)))
                    .list();

            int updateCount = 0;
            for (Customer customer : customers) {
                // A customer changed after the revision the caller worked from is left untouched
                // and not counted, so those newer edits are not overwritten.
                if (LocalRevisionHelper.getLocalRevision(customer) > customerIdsFilterInfo.getLocalRevision()) {
                    LOG.warn.format("Skipping too new customer: %s", customer);
                    continue;
                }
                // The predicate mutates the customer before saying whether to save. A false result
                // leaves the object changed in memory but unsaved; only the creation-date editor
                // ever returns false.
                boolean updated = updateAction.test(customer);
                if (updated) {
                    customerDao.saveOrUpdateCustomer(customer);
                    updateCount++;
                }
            }

            return updateCount;
        } finally {
            // Runs even when loading or saving throws, so staged ids never outlive the call.
            RestoTemp.clearData(connection, requestId);
        }
    }
}
