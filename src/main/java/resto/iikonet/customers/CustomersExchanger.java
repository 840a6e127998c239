/*
 * Sends restaurant customers to a remote customer service and applies what it sends back, in both
 * directions. doExchangeInDepartment first checks the card settings and authorizes. It then loads
 * customers changed since the last exported revision, drops those that may not or cannot be sent,
 * and packs the rest into batches. The batches go out one after another, each carrying the
 * revision returned by the previous answer. Only after every batch is answered are the returned
 * bindings and customers applied in one revision-updating session; a success event and the
 * exchange event with the new revisions are then stored. The customerImporterResult field carries
 * the user-facing outcome through all these steps.
 */
package resto.iikonet.customers;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Err;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.store.api.CustomerImporterResult;
import resto.back.store.api.CustomersImporterClient;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.DepartmentService;
import resto.core.RestoServiceLocator;
import resto.customer.CustomerDto;
import resto.customer.CustomerPhoneDto;
import resto.customer.CustomerSearcher;
import resto.customer.CustomerSearcherType;
import resto.customer.PersonalDataConsentStatus;
import resto.customer.address.AddressDto;
import resto.customer.address.Region;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionManager;
import resto.event.UserEventBuilder;
import resto.front.address.Address;
import resto.front.address.Street;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.front.customer.Customer;
import resto.front.customer.CustomerEmail;
import resto.front.customer.CustomerIikoNetInfo;
import resto.front.customer.CustomerPhone;
import resto.front.customer.PersonalDataStatus;
import resto.front.customer.dao.CustomerDao;
import resto.front.customer.service.CustomerService;
import resto.iikonet.IikoBizExchangeParameters;
import resto.iikonet.IikoNetImporter;
import resto.iikonet.ReplicationErrorType;
import resto.iikonet.ReplicationResult;
import resto.iikonet.UploadRequest;
import resto.iikonet.UploadType;
import resto.iikonet.dao.IikoNetDao;
import resto.licensing.LicenseService;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.PhoneUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * The only state kept between calls is customerImporterResult, which each run replaces; em is
 * handed to the importer base, and the inherited lock guards resetBindings.
 */
public class CustomersExchanger extends IikoNetImporter implements CustomersImporterClient {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final CustomerDao customerDao;
    @NotNull
    private final StreetDao streetDao;
    @NotNull
    private final CityDao cityDao;
    @NotNull
    private final IikoNetDao iikoNetDao;
    @NotNull
    private final CustomerSearcher customerSearcher;
    @NotNull
    private final IikoBizRestCustomersClient client;

    /**
     * Filled by filterNotUploadedCustomers or by one of the disabled checks before any batch is
     * sent, then extended while answers are processed; doExchange(boolean) returns it, so it holds
     * whatever the latest run left there.
     */
    @Nullable
    private CustomerImporterResult customerImporterResult;

    /**
     * em goes to the base class and is used here for reading the card settings and for loading
     * regions when addresses are merged.
     */
    public CustomersExchanger(@NotNull EntityManager em, @NotNull CustomerDao customerDao, @NotNull StreetDao streetDao,
            @NotNull CityDao cityDao, @NotNull IikoNetDao iikoNetDao, @NotNull CustomerSearcher customerSearcher,
            @NotNull IikoBizRestCustomersClient client) {
        super(em);
        this.customerDao = customerDao;
        this.streetDao = streetDao;
        this.cityDao = cityDao;
        this.iikoNetDao = iikoNetDao;
        this.customerSearcher = customerSearcher;
        this.client = client;
    }

    /**
     * Возвращает количество покупателей, которые были отфильтрованы и не будут загружаться в iiko.biz,
     * <br/>так как не имеют данных для выгрузки и не согласились на актуализацию данных в iiko.biz.<br/>
     * Только для информирования пользователей
     */
    private int filterNotUploadedCustomers(@NotNull Collection<Customer> allCustomersToReplicate,
            boolean filterInvalidPhones) {
        // Counts removed customers so the caller can report them separately from the ones actually
        // sent.
        int filteredOutCustomers = 0;
        // Keyed by customer name, so two filtered customers with the same name share one entry and
        // the later one wins; the value is null for consent-filtered customers and the list of
        // rejected numbers for phone-filtered ones.
        HashMap<String, Collection<String>> notExchangedCustomers = new HashMap<>();
        Iterator<Customer> customersIterator = allCustomersToReplicate.iterator();
        while (customersIterator.hasNext()) {
            Customer customer = customersIterator.next();
            // A customer is dropped only if it has no remote binding, has explicitly refused
            // consent (null consent does not count), and accepts neither loyalty nor promotional
            // notifications; a bound customer is always kept at this step.
            if (customer.getIikoBizInfo() == null
                    && customer.getPersonalDataConsent() != null && !customer.getPersonalDataConsent()
                    && !customer.isReceivesLoyaltySystemNotifications()
                    && !customer.isReceivesPromotionalNotifications()) {
                notExchangedCustomers.put(customer.getName(), null);
                // Removing through the iterator mutates the caller's collection, so the caller
                // then packs exactly the customers that remain.
                customersIterator.remove();
                filteredOutCustomers++;
            } else if (filterInvalidPhones) {
                // Invalid numbers are removed from the customer's own phone list, so the customer
                // is later sent with only its valid phones and the first valid one becomes the
                // main phone.
                Iterator<CustomerPhone> customerPhoneIterator = customer.getPhones().iterator();
                Collection<String> notValidPhones = new ArrayList<>();
                while (customerPhoneIterator.hasNext()) {
                    CustomerPhone phone = customerPhoneIterator.next();
                    if (!PhoneUtils.isValid(phone.getPhoneNumber())) {
                        notValidPhones.add(phone.getPhoneNumber());
                        customerPhoneIterator.remove();
                    }
                }
                // A customer whose phones were all invalid, or who had none to begin with, is
                // dropped and reported with the rejected numbers, e.g. phones ["123", "abc"] both
                // invalid gives an entry mapping the name to that two-element list.
                if (customer.getPhones().isEmpty()) {
                    notExchangedCustomers.put(customer.getName(), notValidPhones);
                    customersIterator.remove();
                    filteredOutCustomers++;
                }
            }
        }
        // The first argument is the count before filtering: with 10 loaded and 3 removed the
        // collection now holds 7, giving 7 + 3 = 10 total and 7 to send.
        customerImporterResult = new CustomerImporterResult(
                allCustomersToReplicate.size() + filteredOutCustomers, allCustomersToReplicate.size(),
                notExchangedCustomers);
        return filteredOutCustomers;
    }

    /**
     * Both null counts as the same region and exactly one null as different; otherwise the ids are
     * compared as strings, ignoring case.
     */
    private static boolean regionsAreSame(Region regionFromIikoNet, resto.front.reserve.Region region) {
        if (regionFromIikoNet == null && region == null) {
            return true;
        }
        if (region == null || regionFromIikoNet == null) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(region.getId().toString(),
                regionFromIikoNet.getId().toString());
    }

    /**
     * Duplicate check goes through Customer.containsPhone, so a number already present, in
     * whatever form that method accepts, is not added twice.
     */
    private static void addPhoneIfNotContains(Customer customer, String phone) {
        if (!customer.containsPhone(phone)) {
            customer.getPhones().add(new CustomerPhone(phone));
        }
    }

    /**
     * Same guard for emails, relying on Customer.containsEmail to decide what counts as already
     * present.
     */
    private static void addEmailIfNotContains(@NotNull Customer customer, @NotNull String email) {
        if (!customer.containsEmail(email)) {
            customer.getEmails().add(new CustomerEmail(email));
        }
    }

    /**
     * Steps run in a fixed order: settings check, authorization, read-only loading and batching,
     * sending every batch, applying all answers, then the success event and the stored revisions.
     * An error answer stops the run before anything received is applied.
     */
    @Override
    protected void doExchangeInDepartment(Guid licenseId,
            DepartmentEntity department,
            IikoBizExchangeParameters parameters) {

        String crmId = LicenseService.processAndGetCrmIdNotNull();
        // Used as the partition size for the upload batches, so it must be positive.
        int batchSize = RestoServiceLocator.get(RestoProperties.class).getIikoBizCustomersReplicationBatchSize();

        // No settings row at all means the card integration was never configured; the run ends
        // without creating customerImporterResult.
        List<IikoCard51Settings> settingsList = em.getAllNotDeletedCopy(IikoCard51Settings.class);
        if (settingsList.isEmpty()) {
            LOG.info("JMS: Customers exchange skipped. No IikoCard51Settings items found in DB. Item will be added " +
                    "to DB after first replication.");
            return;
        }
        // getOnlyElement throws if more than one non-deleted settings row exists, so exactly one
        // is expected here.
        IikoCard51Settings settings = Iterables.getOnlyElement(settingsList);
        // The run also stops when the current department is missing from the department-specific
        // settings map; in both cases the result carries only a localized message.
        if (!settings.isEnabled() ||
                !settings.getDepartmentSpecific().containsKey(DepartmentService.getCurrentDepartment())) {
            LOG.info("JMS: Customers exchange with iiko.biz won't start, because iikoCard5 is not enabled.");
            this.customerImporterResult = new CustomerImporterResult(
                    LocalizationUtil.getMessage(RestoServerErrors.CustomersExchangeDisabledBecauseIikoCard51IsNotUsed,
                            BrandInfo.LOYALTY_APP));
            return;
        }

        // выгружаем покупателей в разрезе licenseHwID и crmID
        final CustomersExchangeEvent exchangeEvent =
                HibernateSession.execReadonly(iikoNetDao::getIikoNetCustomersExchangeEvent);
        // Null on the very first exchange, when no exchange event has been stored yet; the remote
        // side then receives no known server instance.
        UUID iikoNetServerInstanceId = exchangeEvent != null ? exchangeEvent.getServerId().toUUID() : null;

        // сначала авторизуемся на iiko.biz
        ReplicationResult authReplicationResult = client.authorize(crmId, iikoNetServerInstanceId,
                LicenseService.getCurrentLicenseHwId(), UploadType.CUSTOMERS_UPLOAD);
        // An error whose type is the not-using-card case ends the run quietly; any other error
        // saves a failure event in its own session before the inherited check runs.
        if (authReplicationResult.isError()) {
            if (checkAndCreateIikoCardDisabledImporterResult(authReplicationResult)) return;
            HibernateSession.exec(() -> {
                saveFailUserEvent();
            });
            throwIfErrorOnIikoNet(authReplicationResult);
        }

        // ищем покупателей для выгрузки
        LOG.info(String.format("JMS: Customers exchange with iiko.biz started. Licence id: %s, crmId: %s, batchSize: %d.",
                licenseId, crmId, batchSize));

        // Loading, filtering and batching share one read-only session, so the phone removals in
        // filterNotUploadedCustomers are only in-memory changes to the loaded customers.
        final CustomersRequests requests = HibernateSession.execReadonly(() -> {
            // -1 on the first exchange, meaning the DAO is asked for customers from the start of
            // the revision history.
            int lastExportedRevision = exchangeEvent != null ? exchangeEvent.getLastExportedRevision() : -1;
            Collection<Customer> allCustomersToReplicate = customerDao.getAllCustomers(lastExportedRevision);
            int filteredOutCustomers = filterNotUploadedCustomers(allCustomersToReplicate,
                    ((CustomersExchangeParameters) parameters).isFilterInvalidPhones());
            CustomersRequests customersRequests = packIntoBatches(exchangeEvent, allCustomersToReplicate,
                    batchSize, crmId, parameters.isForceReload());
            customersRequests.setFilteredOutCustomers(filteredOutCustomers);
            return customersRequests;
        });

        final List<CustomersReplicationResult> iikoBizAnswers = Lists.newArrayList();
        final int batchesCountActual = requests.getRequests().size();
        // первый запрос идет с текущей ревизией
        long previousBatchIikoBizRevision = requests.getRequests().get(0).getRevision();
        LOG.info(String.format("JMS: sending %d customer(s) in %d batch(es).",
                requests.getTotalCustomersCount(), batchesCountActual));
        for (int batchNum = 0; batchNum < requests.getRequests().size(); batchNum++) {
            CustomersUploadRequest uploadRequest = requests.getRequests().get(batchNum);
            LOG.info(String.format("JMS: sending %d customer(s): batch [%d/%d].",
                    uploadRequest.getCustomers().size(), batchNum + 1, batchesCountActual));
            // Chains revisions across batches: batch 1 is sent with the stored imported revision
            // (or -1), and batch 2 with the revision returned for batch 1, and so on.
            uploadRequest.setRevision(previousBatchIikoBizRevision);
            CustomersReplicationResult replicationResult = client.sendCustomers(uploadRequest);

            // On an error answer the failure event is saved before the inherited check below is
            // reached; batches already answered are not applied.
            if (replicationResult.isError()) {
                if (checkAndCreateIikoCardDisabledImporterResult(replicationResult)) return;
                HibernateSession.exec(() -> {
                    saveFailUserEvent();
                });
            }
            throwIfErrorOnIikoNet(replicationResult);
            iikoBizAnswers.add(replicationResult);
            // The last answer's revision is what storeEvent later persists as the last imported
            // revision.
            previousBatchIikoBizRevision = replicationResult.getRevision();
        }

        LOG.info("JMS: starting processing of received iiko.biz customers...");
        final CustomersResultsStatistics resultsStatistics = new CustomersResultsStatistics();
        // All answers are applied in one revision-updating session after sending finishes, so the
        // records sent in later batches are not affected by data received for earlier ones.
        HibernateSession.execAndUpdateRevision(() -> {
            for (CustomersReplicationResult replicationResult : iikoBizAnswers) {
                processCustomersFromIikoNet(replicationResult);
                if (replicationResult.getCustomers() != null) {
                    resultsStatistics.increaseImportedCustomersCount(replicationResult.getCustomers().size());
                }
                if (replicationResult.getCustomerBindings() != null) {
                    resultsStatistics.increaseBindingsCount(replicationResult.getCustomerBindings().size());
                }
                if (replicationResult.getInvalidPhones() != null &&
                        replicationResult.getInvalidPhones().size() != 0) {
                    // customerImporterResult is non-null here because filterNotUploadedCustomers
                    // always assigns it before batches are sent.
                    customerImporterResult.getInvalidPhonesInIikoCard().addAll(replicationResult.getInvalidPhones());
                }
                if (replicationResult.getInvalidBirthdays() != null &&
                        replicationResult.getInvalidBirthdays().size() != 0) {
                    customerImporterResult.getInvalidBirthdaysInIikoCard().addAll(
                            replicationResult.getInvalidBirthdays());
                }
                // Accumulates the per-batch counts of customers the remote side filtered out, e.g.
                // 2 in batch 1 and 5 in batch 2 gives 7.
                customerImporterResult.setFilteredOutByIikoCardCustomersQuantity(
                        customerImporterResult.getFilteredOutByIikoCardCustomersQuantity()
                                + replicationResult.getFilteredOutCustomersQuantity());
            }
        });
        // The success event is saved in a separate session from the data changes and from the
        // revision bookkeeping that follows.
        HibernateSession.exec(() -> {
            saveUserEventSuccess(requests.getTotalCustomersCount(), requests.getFilteredOutCustomers(),
                    resultsStatistics.getTotalImportedCustomers(), resultsStatistics.getTotalBindings(),
                    customerImporterResult.getFilteredOutByIikoCardCustomersQuantity());
        });
        // Runs after processing has committed, so the max committed revision that storeEvent reads
        // covers the changes just written from the remote answers.
        HibernateSession.execAndUpdateRevision(() -> {
            storeEvent(iikoBizAnswers.get(iikoBizAnswers.size() - 1));
        });
        StringBuilder sb = new StringBuilder(String.format("JMS: customers exchange completed (totally %d batch(es)).",
                batchesCountActual));
        // Details about invalid phones and birthdays are logged only when the remote side reported
        // at least one filtered customer.
        if (customerImporterResult.getFilteredOutByIikoCardCustomersQuantity() != 0) {
            if (!customerImporterResult.getInvalidPhonesInIikoCard().isEmpty()) {
                sb.append(" ").append(customerImporterResult.getInvalidPhonesInIikoCard().size())
                        .append(" customers were skipped in iiko.biz because of invalid phones");
            }
            if (!customerImporterResult.getInvalidBirthdaysInIikoCard().isEmpty()) {
                sb.append(" ").append(customerImporterResult.getInvalidBirthdaysInIikoCard().size())
                        .append(" customers were skipped in iiko.biz because of invalid birthdays");
            }
        }
        LOG.info(sb.toString());
    }

    /**
     * Запускает обмен пользователями с iikoNet,
     * с фильтрацией покупателей, у которых нет телефона или телефон некорректен.
     *
     * @param filterInvalid
     * - true - пропустить покупателей без телефона или с некорректным телефоном
     * - false - выгрузить покупателей вне зависимости от корректности телефона
     * @return результат выгрузки покупателей в ИИКО Карту
     */
    public CustomerImporterResult doExchange(boolean filterInvalid) {
        // The parameters disable force reload; the returned value is whatever the run stored in
        // customerImporterResult.
        doExchange(new CustomersExchangeParameters(false, filterInvalid));
        return customerImporterResult;
    }

    /**
     * Сбрасывает все привязки покупателей к покупателям iiko.biz <br/> (т.е. очищает все поля customer.iiko_BizInfo в RMS).
     */
    public void resetBindings() {
        // Uses the base class lock, so a reset cannot interleave with other code holding the same
        // lock; both resets run in one session.
        synchronized (lock) {
            HibernateSession.exec(() -> {
                resetIikoNetExchangeEvent();
                customerDao.resetBindings();
            });
        }
    }

    @NotNull
    @Override
    protected String getUserEventType() {
        // Event type name shared by saveUserEventSuccess and the inherited failure event.
        return "customersExchangeEvent";
    }

    @Override
    protected void setSpecificUserEventParameters(@NotNull UserEventBuilder builder, @NotNull UploadRequest request,
            @NotNull ReplicationResult result, @NotNull IikoBizExchangeParameters parameters) {
        // Always throws: this exchanger builds its own success event with saveUserEventSuccess, so
        // the generic parameter hook is not used for this event type.
        throw RestoException.format("Not implemented for customersExchangeEvent, saveUserEventSuccess() or saveUserEventFail() " +
                "should be called.");
    }

    @Override
    protected void resetIikoNetExchangeEvent() {
        // Delegates to the DAO; resetBindings pairs this with clearing every customer binding.
        iikoNetDao.resetIikoNetCustomersExchangeEvent();
    }

    /**
     * Must be called inside an open session, because it saves through HibernateSession.get().
     */
    private void saveUserEventSuccess(int customersExportedQuantity, int filteredOutCustomersQuantity,
            int customersImportedQuantity, int customersBindingsImportedQuantity,
            int filteredOutCustomersByIikoCardQuantity) {
        UserEventBuilder builder = new UserEventBuilder(getUserEventType());
        builder.setAttribute("exchangeWithIikoBizError", false);
        builder.setAttribute("customersExportedQuantity", customersExportedQuantity);
        builder.setAttribute("customersImportedQuantity", customersImportedQuantity);
        builder.setAttribute("customersBindingsImportedQuantity",
                customersBindingsImportedQuantity);
        // The two filtered-out counts are written only when positive, so a zero leaves the
        // attribute absent rather than stored as 0.
        if (filteredOutCustomersQuantity > 0) {
            builder.setAttribute("customersFilteredOutQuantity",
                    filteredOutCustomersQuantity);
        }
        if (filteredOutCustomersByIikoCardQuantity > 0) {
            builder.setAttribute("filteredOutByIikoCardCustomersQuantity",
                    filteredOutCustomersByIikoCardQuantity);
        }
        HibernateSession.get().save(builder.getEvent());
    }

    /**
     * Returns at least one request in every case; the caller depends on this when reading the
     * first request's revision.
     */
    private CustomersRequests packIntoBatches(@Nullable CustomersExchangeEvent exchangeEvent,
            Collection<Customer> allCustomersToReplicate,
            int batchSize,
            String crmId,
            boolean forceReload) {
        final int totalCustomersCount = allCustomersToReplicate.size();
        // Ceiling division: 250 customers with batchSize 100 gives (250 + 99) / 100 = 3 batches of
        // 100, 100 and 50, and 0 customers gives 0.
        final int batchesCount = (allCustomersToReplicate.size() + batchSize - 1) / batchSize;
        // если покупателей для выгрузки нет, на сервера iiko.biz уйдет один пустой запрос
        if (batchesCount == 0) {
            // With nothing to send, one empty request still goes out, so the remote side can
            // return its own new customers and bindings.
            return new CustomersRequests(Arrays.asList(
                    createCustomersUploadRequest(crmId, exchangeEvent, Collections.<Customer>emptyList(), forceReload)),
                    totalCustomersCount);
        }

        // Reuses the collection when it already is a List and copies it only otherwise, because
        // Lists.partition needs a List.
        final List<Customer> customers = allCustomersToReplicate instanceof List
                ? (List<Customer>) allCustomersToReplicate
                : Lists.newArrayList(allCustomersToReplicate);
        // Partition yields consecutive sublists of batchSize elements, the last one possibly
        // shorter, and their count equals batchesCount.
        final CustomersBatches customersBatches = new CustomersBatches(Lists.partition(customers, batchSize));
        final Collection<CustomersUploadRequest> result = Lists.newArrayList();
        for (int batchNum = 0; batchNum < batchesCount; batchNum++) {
            CustomersUploadRequest uploadRequest = createCustomersUploadRequest(crmId, exchangeEvent,
                    customersBatches.getBatchByIndex(batchNum), forceReload);
            result.add(uploadRequest);
        }
        return new CustomersRequests(result, totalCustomersCount);
    }

    private CustomersUploadRequest createCustomersUploadRequest(String crmId,
            @Nullable CustomersExchangeEvent exchangeEvent,
            Iterable<Customer> customers,
            boolean forceReload) {
        // Substitutes a placeholder when crmId is null, so the request always carries a non-null
        // value.
        String crmIdNotNull = crmId != null ? crmId : "unknown";
        UUID iikoNetServerInstanceId = exchangeEvent != null ? exchangeEvent.getServerId().toUUID() : null;
        // -1 tells the remote side that nothing has been imported from it before.
        long iikoNetKnownRevision = exchangeEvent != null ? exchangeEvent.getLastImportedRevision() : -1; // иначе - это первая выгрузка

        CustomersUploadRequest request = new CustomersUploadRequest(crmIdNotNull,
                iikoNetServerInstanceId, iikoNetKnownRevision, forceReload);
        final List<CustomerDto> customersToSend = Lists.newArrayList();
        for (Customer customer : customers) {
            CustomerDto iikoNetCustomer = createIikoNetCustomer(customer);
            // основным телефоном отправляем первый телефон покупателя
            if (!customer.getPhones().isEmpty()) {
                // Only the first phone is set as the main phone here; any other phones travel in
                // whatever CustomerDto.convert copies.
                iikoNetCustomer.setPhone(customer.getPhones().get(0).getPhoneNumber());
            }
            customersToSend.add(iikoNetCustomer);
        }
        request.getCustomers().addAll(customersToSend);
        return request;
    }

    /**
     * Mutates the database and must run inside the caller's writable session.
     */
    private void processCustomersFromIikoNet(CustomersReplicationResult replicationResult) {

        // 1. Установление биндингов
        // 2. Создание новых RMS покупателей на основе покупателей в iikoCard
        final CustomersExchangeEvent exchangeEvent = iikoNetDao.getIikoNetCustomersExchangeEvent();
        UUID iikoNetId = exchangeEvent != null ? exchangeEvent.getServerId().toUUID() : null;
        // When the answering server id differs from the stored one, the stored event is reset to
        // the new server and this batch's bindings and customers are not applied.
        if (iikoNetId != null && !StringUtils.equals(
                replicationResult.getServerId().toString(),
                iikoNetId.toString())) {
            LOG.info(String.format("JMS: incorrect serverId, stored: %s, got %s.", exchangeEvent.getServerId(),
                    replicationResult.getServerId()));
            // The server id string is parsed into a Guid, so it must be a valid UUID.
            exchangeEvent.resetServer(Guid.parseUUID(replicationResult.getServerId()));
            this.iikoNetDao.saveIikoNetExchangeEvent(exchangeEvent);
        } else {
            if (replicationResult.getCustomerBindings() != null) {
                LOG.info(String.format("JMS: got %d customer iiko.biz binding(s).",
                        replicationResult.getCustomerBindings().size()));
                for (CustomerBinding binding : replicationResult.getCustomerBindings()) {
                    // Bindings are applied before new customers, so a customer matched by the
                    // searcher in createOrUpdateCustomer can already be bound from this same
                    // answer.
                    bindCustomerToIikoNetCustomer(binding);
                }
            }
            if (replicationResult.getCustomers() != null) {
                LOG.info(String.format("JMS: got %d new iiko.biz customer(s).",
                        replicationResult.getCustomers().size()));
                for (CustomerDto customer : replicationResult.getCustomers()) {
                    createOrUpdateCustomer(customer);
                }
            }
        }
    }

    private void bindCustomerToIikoNetCustomer(CustomerBinding binding) {
        LOG.info(String.format("JMS: try bind RMS customer %s with iiko.biz customer %s.", binding.getRmsId(),
                binding.getIikoNetId()));
        // A binding for an unknown local id is skipped without any log or error.
        Customer customer = customerDao.getCustomerByIdNullable(Guid.parseUUID(binding.getRmsId()));
        if (customer != null) {
            CustomerIikoNetInfo iikoNetInfo = new CustomerIikoNetInfo(Guid.parseUUID(binding.getIikoNetId()));
            // An existing binding is replaced, with a warning, rather than kept.
            if (customer.getIikoBizInfo() != null) {
                LOG.warn.format("JMS: rebind RMS customer %s with iiko.biz customer %s",
                        binding.getRmsId(), binding.getIikoNetId());
            }
            customer.setIikoBizInfo(iikoNetInfo);
            // Saved through CustomerService, the same path used when remote customers are created
            // or updated.
            CustomerService.saveCustomer(customer);
        }
    }

    /**
     * Called with the last answer only, so its revision becomes the starting point of the next
     * exchange.
     */
    private void storeEvent(@NotNull CustomersReplicationResult customersReplicationResult) {

        CustomersExchangeEvent event = iikoNetDao.getIikoNetCustomersExchangeEvent();
        // Becomes the last exported revision, the lower bound for customers loaded in the next
        // run.
        int maxExportedRevision = RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision();
        // The first successful exchange creates the event with the server id from the answer;
        // later runs update only the revisions and date, leaving the server id as
        // processCustomersFromIikoNet set it.
        if (event == null) {
            event = new IikoBizCustomersExchangeEvent(maxExportedRevision,
                    customersReplicationResult.getRevision(), new Date(),
                    Guid.parseUUID(customersReplicationResult.getServerId()));
        } else {
            event.setLastExportedRevision(maxExportedRevision);
            event.setLastImportedRevision(customersReplicationResult.getRevision());
            event.setLastExchangeDate(new Date());
        }
        iikoNetDao.saveIikoNetExchangeEvent(event);
    }

    private void createOrUpdateCustomer(@NotNull CustomerDto iikoNetCustomer) {

        // ищем существующего покупателя по данным покупателя из iiko.biz
        Customer customer = customerSearcher.searchCustomer(iikoNetCustomer, CustomerSearcherType.CUSTOMERS_IMPORT);

        // A locally anonymized customer is never changed by incoming data, whatever the incoming
        // state.
        if (customer != null && customer.getPersonalDataStatus() == PersonalDataStatus.ANONYMIZED) {
            LOG.info(String.format("JMS: existing customer with id [%s] already anonymized.", customer.getId()));
            return;
        }

        // An anonymized incoming customer never creates a local one; for an existing match only
        // the consent flag is updated before saving.
        if (iikoNetCustomer.isAnonymized()) {
            LOG.info(String.format("JMS: external customer with external id [%s] anonymized.", iikoNetCustomer.getExternalId()));
            if (customer == null) {
                return;
            }
            setPersonalDataConsent(customer, iikoNetCustomer);
            CustomerService.saveCustomer(customer);
            return;
        }
        if (customer != null) {
            LOG.info(String.format("JMS: update existing customer with id [%s].", customer.getId()));
        } else {
            final String iikoNetCustomerName = iikoNetCustomer.getName();
            final String customerName = iikoNetCustomerName != null
                    ? iikoNetCustomerName
                    : LocalizationUtil.getMessage(RestoServerResources.Customer_Name_Not_Set);
            LOG.info(String.format("JMS: creating new customer"));
            // The second constructor argument is passed as null for customers created here.
            customer = new Customer(Guid.next(), null, customerName);
        }

        // These four fields are overwritten unconditionally, so a null from the remote side clears
        // the local value.
        customer.setDeleted(iikoNetCustomer.isDeleted());
        customer.setSurname(iikoNetCustomer.getSurName());
        customer.setComment(iikoNetCustomer.getComment());
        customer.setNick(iikoNetCustomer.getNick());

        // если информации о согласии на рассылку нет, берем ее из согласия на промо-рассылку
        // или из текущих настроек покупателя.
        if (iikoNetCustomer.isShouldReceiveLoyaltyInfo() == null) {
            if (customer.isReceivesNotificationsAllSame()) {
                iikoNetCustomer.setShouldReceiveLoyaltyInfo(iikoNetCustomer.isShouldReceivePromoActionsInfo());
                iikoNetCustomer.setShouldReceiveOrderStatusInfo(iikoNetCustomer.isShouldReceivePromoActionsInfo());
            } else {
                iikoNetCustomer.setShouldReceiveLoyaltyInfo(customer.isReceivesLoyaltySystemNotifications());
                iikoNetCustomer.setShouldReceiveOrderStatusInfo(customer.isReceivesOrderStatusNotifications());
            }
        }

        // Falls back to promo and then false: loyalty null and promo true gives true, and all null
        // gives false.
        customer.setReceivesLoyaltySystemNotifications(CollectionsUtil.firstNotNullStrict(
                iikoNetCustomer.isShouldReceiveLoyaltyInfo(),
                iikoNetCustomer.isShouldReceivePromoActionsInfo(),
                false));

        // Order-status follows the same chain, and its own flag can still be null here when the
        // loyalty flag arrived non-null.
        customer.setReceivesOrderStatusNotifications(CollectionsUtil.firstNotNullStrict(
                iikoNetCustomer.isShouldReceiveOrderStatusInfo(),
                iikoNetCustomer.isShouldReceivePromoActionsInfo(),
                false));

        // Unlike the two flags above this has no fallback, so it takes the incoming value as is.
        customer.setReceivesPromotionalNotifications(iikoNetCustomer.isShouldReceivePromoActionsInfo());

        // UNKNOWN leaves the flag untouched at this point; setPersonalDataConsent at the end of
        // the method sets it again.
        if (iikoNetCustomer.getConsentStatus() != PersonalDataConsentStatus.UNKNOWN) {
            customer.setPersonalDataConsent(iikoNetCustomer.getConsentStatus() == PersonalDataConsentStatus.GIVEN);
        }

        // Unlike the birthday below, a malformed consent or processing date throws, which
        // propagates out of processCustomersFromIikoNet and out of the processing session.
        Date parsedConsentDateFrom = parseConsentDate(iikoNetCustomer.getPersonalDataConsentFrom(), "consentDateFrom");
        if (parsedConsentDateFrom != null) {
            customer.setConsentDateFrom(parsedConsentDateFrom);
        }

        Date parsedConsentDateTo = parseConsentDate(iikoNetCustomer.getPersonalDataConsentTo(), "consentDateTo");
        if (parsedConsentDateTo != null) {
            customer.setConsentDateTo(parsedConsentDateTo);
        }

        Date parsedProcessingDateFrom = parseConsentDate(
                iikoNetCustomer.getPersonalDataProcessingFrom(), "processingDateFrom");
        if (parsedProcessingDateFrom != null) {
            customer.setProcessingDateFrom(parsedProcessingDateFrom);
        }

        Date parsedProcessingDateTo = parseConsentDate(
                iikoNetCustomer.getPersonalDataProcessingTo(), "processingDateTo");
        if (parsedProcessingDateTo != null) {
            customer.setProcessingDateTo(parsedProcessingDateTo);
        }

        customer.setGender(iikoNetCustomer.getSex());
        // A malformed birthday is only logged and leaves the previous birthdate in place.
        if (iikoNetCustomer.getBirthday() != null) {
            try {
                customer.setBirthdate(DateUtils.DATE_FORMAT.parse(iikoNetCustomer.getBirthday()));
            } catch (ParseException e) {
                LOG.warn.format(e, "JMS: failed to parse birthday of customer with id [%s].",
                        customer.getId());
            }
        }

        // Only a non-null name replaces the current one; new customers already got either this
        // name or the fallback.
        if (iikoNetCustomer.getName() != null) {
            customer.setName(iikoNetCustomer.getName());
        }
        // An existing binding is kept, so incoming data never rebinds a customer here; only
        // bindCustomerToIikoNetCustomer does.
        if (customer.getIikoBizInfo() == null && iikoNetCustomer.getId() != null) {
            customer.setIikoBizInfo(new CustomerIikoNetInfo(Guid.parseUUID(iikoNetCustomer.getId())));
        }
        if (iikoNetCustomer.getPhone() != null) {
            addPhoneIfNotContains(customer, iikoNetCustomer.getPhone());
        }
        // A null card number keeps the local one instead of clearing it.
        if (iikoNetCustomer.getCardNumber() != null) {
            customer.setCardNumber(iikoNetCustomer.getCardNumber());
        }

        List<CustomerPhoneDto> additionalPhones = iikoNetCustomer.getAdditionalPhones();
        if (additionalPhones != null) {
            for (CustomerPhoneDto phone : additionalPhones) {
                addPhoneIfNotContains(customer, phone.getPhone());
            }
        }
        // isNoneBlank skips null, empty and whitespace-only emails.
        if (StringUtils.isNoneBlank(iikoNetCustomer.getEmail())) {
            addEmailIfNotContains(customer, iikoNetCustomer.getEmail());
        }

        List<AddressDto> addresses = iikoNetCustomer.getAddresses();
        if (addresses != null) {
            for (AddressDto address : addresses) {
                // Incoming addresses are merged into the local list and never remove local
                // addresses.
                mergeAddress(customer, address);
            }
        }

        // Runs after the consent status handling above, so the value set here is the one saved.
        setPersonalDataConsent(customer, iikoNetCustomer);

        CustomerService.saveCustomer(customer);
    }

    /**
     * Парсит дату согласия в объект Date. Для null возвращает null,
     * при ошибке разбора выбрасывает RestoException.
     * @param parseDate строка даты
     * @param propertyName для исключения
     */
    @Nullable
    private static Date parseConsentDate(@Nullable String parseDate, @NotNull String propertyName) {
        // Null input is allowed and means the date is absent; the caller then keeps the current
        // value.
        if (parseDate == null) {
            return null;
        }
        try {
            return DateUtils.DATE_FORMAT.parse(parseDate);
        } catch (ParseException e) {
            throw RestoException.wrap(e, Err.RMS_49293_1)
                .format("Failed to parse %s: %s", propertyName, e.getMessage());
        }
    }

    /**
     * Maps GIVEN to true and REVOKED to false; any other status, including UNKNOWN, clears the
     * flag to null.
     */
    private static void setPersonalDataConsent(Customer customer, CustomerDto externalCustomer) {
        final Boolean personalDataConsent;
        switch (externalCustomer.getConsentStatus()) {
            case GIVEN:
                personalDataConsent = true;
                break;
            case REVOKED:
                personalDataConsent = false;
                break;
            default:
                personalDataConsent = null;
                break;
        }
        customer.setPersonalDataConsent(personalDataConsent);
    }

    private void mergeAddress(Customer customer, AddressDto address) {
        // An address matching on building, house, flat, index and street is reused; otherwise a
        // new one is built and appended.
        Address existingAddress = getCustomerAddress(customer, address);
        if (existingAddress == null) {
            Street street = getExistingOrCreateNewStreet(address);

            resto.front.reserve.Region region = null;
            if (address.getRegion() != null) {
                Guid regionId = Guid.parseUUID(address.getRegion().getId());
                // The region is loaded by id through em; the incoming region name is not used.
                region = em.get(resto.front.reserve.Region.class, regionId);
            }

            existingAddress = new Address();
            existingAddress.setHouse(address.getHouse());
            existingAddress.setBuilding(address.getBuilding());
            existingAddress.setFlat(address.getFlat());
            existingAddress.setStreet(street);
            existingAddress.setRegion(region);

            customer.getAddresses().add(existingAddress);
        }
        // These fields are applied to both new and matched addresses, so incoming values, nulls
        // included, replace the local ones.
        existingAddress.setAdditionalInfo(address.getAdditionalInfo());
        existingAddress.setEntrance(address.getEntrance());
        existingAddress.setFloor(address.getFloor());
        existingAddress.setDoorphone(address.getDoorphone());
        existingAddress.setIndex(address.getIndex());
    }

    private Street getExistingOrCreateNewStreet(AddressDto address) {
        if (address.getStreet() == null) {
            // An address without a street gets the shared empty street, which streetsAreSame also
            // treats as matching a missing street.
            return this.streetDao.getEmptyStreet();
        }
        // The street keeps the remote id, so the next time the same street arrives it is found by
        // id instead of created again.
        final Guid streetId = Guid.parseUUID(address.getStreet().getId().toString());
        final Street existingStreet = this.streetDao.getStreetByIdNullable(streetId);

        if (existingStreet != null) return existingStreet;

        // Unknown streets are created in the default city with the incoming name and saved at
        // once.
        Street newStreet = new Street(streetId, address.getStreet().getName(), cityDao.getDefaultCity(), true);
        streetDao.saveOrUpdateStreet(newStreet);
        return newStreet;
    }

    @Nullable
    private Address getCustomerAddress(Customer customer, AddressDto checkedAddress) {
        for (Address address : customer.getAddresses()) {
            // Comparison ignores case, and null equals null: local house "12a" with no flat
            // matches incoming "12A" with no flat.
            if (StringUtils.equalsIgnoreCase(address.getBuilding(), checkedAddress.getBuilding()) &&
                    StringUtils.equalsIgnoreCase(address.getHouse(), checkedAddress.getHouse()) &&
                    StringUtils.equalsIgnoreCase(address.getFlat(), checkedAddress.getFlat()) &&
                    StringUtils.equalsIgnoreCase(address.getIndex(), checkedAddress.getIndex()) &&
                    streetsAreSame(checkedAddress.getStreet(), address.getStreet())) {
                return address;
            }
        }
        return null;
    }

    private boolean streetsAreSame(resto.customer.address.Street streetFromIikoNet, Street street) {
        // A missing incoming street matches a local address with no street or with the empty
        // placeholder street, mirroring getExistingOrCreateNewStreet.
        if ((streetFromIikoNet == null) && (street == null
                || Objects.equals(street.getId(), streetDao.getEmptyStreet().getId()))) {
            return true;
        }
        if ((street == null) || (streetFromIikoNet == null)) {
            return false;
        }
        // Otherwise both streets must be present and their ids equal as strings, ignoring case.
        return StringUtils.equalsIgnoreCase(street.getId().toString(), streetFromIikoNet.getId().toString());
    }

    private CustomerDto createIikoNetCustomer(@NotNull Customer customer) {
        UUID externalId = null;
        // The remote id from the binding becomes the DTO's external id; unbound customers are sent
        // with null.
        if (customer.getIikoBizInfo() != null && customer.getIikoBizInfo().getIikoNetId() != null) {
            externalId = customer.getIikoBizInfo().getIikoNetId().toUUID();
        }
        CustomerDto iikoNetCustomer = CustomerDto.convert(customer, externalId);
        for (Address address : customer.getAddresses()) {
            AddressDto iikoNetAddress = new AddressDto();
            iikoNetAddress.setAdditionalInfo(address.getAdditionalInfo());
            iikoNetAddress.setBuilding(address.getBuilding());
            iikoNetAddress.setFlat(address.getFlat());
            iikoNetAddress.setEntrance(address.getEntrance());
            iikoNetAddress.setFloor(address.getFloor());
            iikoNetAddress.setDoorphone(address.getDoorphone());
            iikoNetAddress.setHouse(address.getHouse());
            // Dereferences the street without a null check, so every local address is expected to
            // have a street, at least the empty one.
            iikoNetAddress.setStreetName(address.getStreet().getName());
            iikoNetAddress.setIndex(address.getIndex());
            // Streets without a city are sent with the default city's name.
            iikoNetAddress.setCityName(address.getStreet().getCity() != null
                    ? address.getStreet().getCity().getName()
                    : cityDao.getDefaultCity().getName());
            iikoNetAddress.setMain(address.isMainAddress());
            if (address.getRegion() != null) {
                iikoNetAddress.setRegionName(address.getRegion().getName());
            }
            iikoNetCustomer.getAddresses().add(iikoNetAddress);
        }
        return iikoNetCustomer;
    }

    private boolean checkAndCreateIikoCardDisabledImporterResult(@NotNull ReplicationResult authReplicationResult) {
        // Only this error type is absorbed; true tells the caller to end the run without saving a
        // failure event.
        if (authReplicationResult.getErrorType() == ReplicationErrorType.NOT_USING_IIKOCARD5) {
            this.customerImporterResult =
                    new CustomerImporterResult(LocalizationUtil.getMessage(RestoServerErrors.CustomersExchangeDisabledBecauseIikoCard51IsNotUsed));
            LOG.info.format("JMS: Customers exchange has been skipped. %s", authReplicationResult.getErrorText());
            return true;
        }
        return false;
    }


    /**
     * Результаты обмена с iiko.biz по покупателям
     */
    public static class CustomersResultsStatistics {
        /**
         * Количество покупателей, которые были успешно загружены из iiko.biz.
         * Здесь не учитываются покупатели, имеющие биндинг к RMS покупателям.
         */
        private int totalImportedCustomersCount = 0;

        /**
         * Количество привязок покупателей RMS к покупателям iiko.biz, загруженных из iiko.biz.
         */
        private int totalBindingsCount = 0;

        /**
         * The imported total only grows across batches and is read once for the success event.
         */
        public int getTotalImportedCustomers() {
            return totalImportedCustomersCount;
        }

        public void increaseImportedCustomersCount(int importedCustomersCount) {
            this.totalImportedCustomersCount += importedCustomersCount;
        }

        public int getTotalBindings() {
            return totalBindingsCount;
        }

        /**
         * Summed over all answers; the same per-answer size is logged in
         * processCustomersFromIikoNet.
         */
        public void increaseBindingsCount(int bindingsCount) {
            this.totalBindingsCount += bindingsCount;
        }
    }

    public static class CustomersBatches {
        private final List<List<Customer>> batches;

        /**
         * Copies the partition views into its own list; the sublists still share storage with the
         * partitioned customer list.
         */
        public CustomersBatches(@NotNull Collection<List<Customer>> batches) {
            this.batches = Lists.newArrayList();
            this.batches.addAll(batches);
        }

        /**
         * Index must be below the number of batches, which packIntoBatches guarantees by looping
         * to batchesCount.
         */
        public List<Customer> getBatchByIndex(int index) {
            return this.batches.get(index);
        }
    }

    /**
     * Запросы на выгрузку покупателей, разбитые по батчам.
     */
    public static class CustomersRequests {
        private final List<CustomersUploadRequest> requests = Lists.newArrayList();
        private final int totalCustomersCount;
        /**
         * Количество покупателей, которые были отфильтрованы из запроса, так как не имеют биндингов,
         * не имеют данных для выгрузки и не согласились на актуализацию данных в iiko.biz.
         * Только для информирования пользователей.
         */
        private int filteredOutCustomers = 0;

        /**
         * totalCustomersCount is the number left after filtering, not the original load count.
         */
        public CustomersRequests(Collection<CustomersUploadRequest> requests, int totalCustomersCount) {
            this.requests.addAll(requests);
            this.totalCustomersCount = totalCustomersCount;
        }

        public List<CustomersUploadRequest> getRequests() {
            return requests;
        }

        public int getTotalCustomersCount() {
            return totalCustomersCount;
        }

        public int getFilteredOutCustomers() {
            return filteredOutCustomers;
        }

        /**
         * Set by doExchangeInDepartment after packing, because packIntoBatches does not know the
         * filtered count.
         */
        public void setFilteredOutCustomers(int filteredOutCustomers) {
            this.filteredOutCustomers = filteredOutCustomers;
        }
    }
}
