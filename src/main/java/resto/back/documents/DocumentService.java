package resto.back.documents;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.CollectionUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.documents.numbering.DocumentNumberingAutoincrementValues;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.back.documents.stub.StubDocument;
import resto.back.pricing.ClientPriceCategory;
import resto.back.pricing.FactCostPriceBuilder;
import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.pricing.VatValueSource;
import resto.back.reports.StoreProductPair;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.DbSaleEventsDao;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.store.AbstractAssemblyWriteoffOutgoingDocument;
import resto.back.store.AbstractAssemblyWriteoffOutgoingItem;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.DefaultDocumentTime;
import resto.back.store.DocumentSettings;
import resto.back.store.IncomingInvoice;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ReportOfQualitySettings;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.back.store.StoreTransactionInfo;
import resto.back.store.WriteoffDocument;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.deleted.DeletedEntity;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.delivery.Delivery;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.processing.DocumentProcessingState;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationWarning;

/**
 * Every method is static and takes its context (current user, operation date, edition) from
 * TerminalSessionImpl, EditionManager and the service locator at call time, so results depend on
 * the calling session.
 */
@RemoteService(name = "document")
public class DocumentService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Replaces the cafe-wide quality report settings and persists them at once.
     */
    @Op
    public static void updateReportOfQualitySettings(@Arg("setting") ReportOfQualitySettings settings) {
        CafeSetup.getCafe().setReportOfQualitySettings(settings);
        // update() writes the cafe setup after the setter changed it in memory; without it the new
        // settings would only live in the cached object.
        CafeSetup.getCafe().update();
    }

    @Op
    public static void updateDefaultInvoiceAccounts(@Arg("revenueAccount") @NotNull Account revenueAccount,
                                                    @Arg("accountTo") @NotNull Account accountTo) {
        CafeSetup.getCafe().setDefaultInvoiceRevenueAccount(revenueAccount);
        CafeSetup.getCafe().setDefaultInvoiceAccountTo(accountTo);
    }

    /**
     * Возвращает список записей документов заданного типа за период.
     */
    @Op
    @UsesDB
    public static List<AbstractDocumentListRecord> getIncomingDocumentsRecords(@Arg("dateFrom") Date dateFrom,
                                                                               @Arg("dateTo") Date dateTo,
                                                                               @Arg("docType") DocumentType docType) {
        // A null department set means no department filtering, so every department's documents of
        // this type in the period are returned.
        return getIncomingDocumentsRecordsByDepartments(dateFrom, dateTo, docType, null);
    }

    /**
     * Возвращает список записей документов по подразделениям.
     */
    @Op
    @UsesDB(requiresSync = false)
    public static List<AbstractDocumentListRecord> getIncomingDocumentsRecordsByDepartments(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                                            @Arg("dateTo") @NotNull Date dateTo,
                                                                                            @Arg("docType") @NotNull DocumentType docType,
                                                                                            @Arg("departmentsSet") @Nullable Set<DepartmentEntity> departmentsSet) {
        // All statuses are passed so only the date range and departments narrow the result; the
        // map holds at most the one requested type, and an absent key becomes an empty list below.
        Map<DocumentType, List<AbstractDocumentListRecord>> documentsMap = getIncomingDocumentsRecordsByParams(dateFrom, dateTo, Collections.singleton(docType), departmentsSet,
                Sets.newHashSet(DocumentStatus.values()), false);
        return documentsMap.getOrDefault(docType, Collections.emptyList());
    }

    /**
     * Возвращает список записей документов по заданным параметрам.
     * @return Данные документов в виде записей. В результирующую мапу попадают только типы документов, по которым имеются записи.
     */
    @Op
    @UsesDB(requiresSync = false)
    public static Map<DocumentType, List<AbstractDocumentListRecord>>
    getIncomingDocumentsRecordsByParams(@Arg("dateFrom")            @NotNull Date dateFrom,
                                        @Arg("dateTo")              @NotNull Date dateTo,
                                        @Arg("docType")             @NotNull Set<DocumentType> docTypes,
                                        @Arg("departments")         @Nullable Set<DepartmentEntity> departments,
                                        @Arg("statuses")             @NotNull Set<DocumentStatus> statuses,
                                        @Arg("withAlcoholClassOnly") boolean withAlcoholClassOnly) {
        // An EnumMap keeps the result keyed in DocumentType declaration order regardless of the
        // order of the docTypes set.
        Map<DocumentType, List<AbstractDocumentListRecord>> result = new EnumMap<>(DocumentType.class);
        // The date range is turned into business-day criteria once and shared by the DAO query and
        // the record builder for every type.
        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        for(DocumentType docType : docTypes){
            // Menu change documents are built by a separate helper and are put into the map even
            // when that list is empty, unlike other types, which appear only when they have
            // records.
            if(DocumentType.MENU_CHANGE == docType){
                result.put(docType, AllMenuChangeDocumentsHelper.getMenuChangeDocumentRecordsByParams(dateFrom, dateTo, departments, statuses, withAlcoholClassOnly));
                continue;
            }
            // Without departments the DAO read ignores the statuses argument entirely; only the
            // department-aware query receives the status filter.
            Collection<? extends AbstractDocument<?>> daoDocuments =
                    departments == null ?
                            documentsDao.getDocumentsReadOnly(docType.getDocumentClass(), dateCriteria) :
                            documentsDao.getDocumentsByDepartmentsAndStatus(docType.getDocumentClass(), dateCriteria, departments, statuses);
            // The DAO collection is copied into a fresh ArrayList because the filters below remove
            // elements through its iterator and must not alter what the DAO returned.
            List<AbstractDocument<?>> documents = new ArrayList<>(daoDocuments);
            // Department filtering is applied again in memory even after the department-aware DAO
            // query, and the inventory filter depends on the current user's permissions.
            documents = filterByDepartments(documents, departments);
            documents = filterIncomingInventoriesIfNecessary(documents, docType);
            if(withAlcoholClassOnly) {
                documents = filterByAlcoholClassPresent(documents);
            }
            if (!documents.isEmpty()) {
                // Each document type must have a record builder; requireNonNull turns a missing
                // one into a NullPointerException rather than a silently empty list.
                List<AbstractDocumentListRecord> documentRecords = Objects.requireNonNull(docType.getRecordBuilder()).build(documents, dateCriteria);
                result.put(docType, documentRecords);
            }
        }
        return result;
    }

    /**
     * Removes, in place, documents whose departments share none with the requested set; a null set
     * leaves the list untouched, and a document whose getDepartments() is null is always kept.
     */
    private static List<AbstractDocument<?>> filterByDepartments(@NotNull final List<AbstractDocument<?>> documents,
                                                                 @Nullable final Set<DepartmentEntity> departments) {
        if(departments != null){
            Iterator<AbstractDocument<?>> it = documents.iterator();
            while(it.hasNext()){
                AbstractDocument<?> document = it.next();
                Collection<? extends DepartmentEntity> documentDepartments = document.getDepartments();
            // containsAny is true when at least one department is in both collections, so a
            // document spanning departments A and B survives a filter on {B, C}.
            if(documentDepartments != null && !CollectionUtils.containsAny(documentDepartments, departments)){
                    it.remove();
                }
            }
        }
        return documents;
    }

    /**
     * Narrows incoming inventories to those the current user created that are still NEW, when the
     * user has no user in session or can only edit inventories without view or process rights.
     */
    private static List<AbstractDocument<?>> filterIncomingInventoriesIfNecessary(@NotNull final List<AbstractDocument<?>> documents,
                                                                                  @NotNull final DocumentType docType) {
        User user = TerminalSessionImpl.getUserSafe();
        // && binds tighter than ||, so this reads as: no user, or (edit and not view and not
        // process). A user holding CAN_EDIT_INVENTORY and CAN_VIEW_INVENTORY gets false and sees
        // every inventory.
        boolean onlyOwnAndNotProcessed = user == null || user.hasPermission(Permission.CAN_EDIT_INVENTORY) && !user.hasPermission(Permission.CAN_VIEW_INVENTORY) && !user.hasPermission(Permission.CAN_PROCESS_INVENTORY);
        if(docType == DocumentType.INCOMING_INVENTORY && onlyOwnAndNotProcessed){
            Iterator<AbstractDocument<?>> it = documents.iterator();
            while(it.hasNext()){
                AbstractDocument<?> doc = it.next();
                // With no session user, Objects.equals(null, creator) keeps only NEW inventories
                // whose creator is also null.
                if(!Objects.equals(user, doc.getUserCreated()) || doc.getStatus() != DocumentStatus.NEW){
                    it.remove();
                }
            }
        }
        return documents;
    }

    /**
     * Builds a new list instead of removing in place; a document qualifies when a product item
     * with a non-null alcohol class is met while scanning its items in order.
     */
    private static List<AbstractDocument<?>> filterByAlcoholClassPresent(@NotNull final List<AbstractDocument<?>> documents) {
        List<AbstractDocument<?>> result = new ArrayList<>();
        for(AbstractDocument<?> document : documents){
            for(DocumentItem item: document.getItems()) {
                // Items that are not a ProductDocumentItem are skipped, so an alcohol product
                // listed after such an item still makes the document qualify.
                if(!(item instanceof ProductDocumentItem)){
                    continue;
                }
                if(((ProductDocumentItem) item).getProduct().getAlcoholClass() != null){
                    result.add(document);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns lightweight invoice rows read by a projection rather than full entities; the type
     * must be an invoice document class or an illegal-argument error is raised.
     */
    @Op
    @UsesDB
    public static List<InvoiceDocumentSimpleListRecord> getInvoiceDocumentSimpleRecords(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                                        @Arg("dateTo") @NotNull Date dateTo,
                                                                                        @Arg("documentType") @NotNull DocumentType documentType,
                                                                                        @Arg("statuses") @Nullable Collection<DocumentStatus> statuses,
                                                                                        @Arg("departments") @Nullable Set<DepartmentEntity> departments,
                                                                                        @Arg("onlyWithSupplier") boolean onlyWithSupplier) {
        if(!AbstractInvoiceDocument.class.isAssignableFrom(documentType.getDocumentClass())){
            throw Exceptions.illegalArgument(String.format("Wrong argument documentType. %s is not inherited from %s.", documentType.getDocumentClass(), AbstractInvoiceDocument.class), documentType);
        }
        // Only id, incoming date, number and supplier are selected; the builder is created once
        // and reused for every store portion queried below.
        ProjectionBuilder builder = new ProjectionBuilder()
                .append(Entity.ID.typedValue())
                .append(AbstractDocument.DATE_INCOMING.typedValue())
                .append(AbstractDocument.DOCUMENT_NUMBER.typedValue())
                .append(AbstractInvoiceDocument.SUPPLIER.typedValue());

        // The stores come from the requested departments; how a null department set is treated is
        // decided by CorporationService.getStores.
        Collection<Store> stores = CorporationService.getStores(departments, true);
        // The criteria run once per portion of stores handed out by PropertyUtil.split1, and the
        // rows of all portions come back as one list.
        List<CriteriaResult> criteriaResults = PropertyUtil.split1(stores, storesPart -> {
            // A document qualifies when its default store is in the current portion or it has no
            // default store at all, within the dateFrom-to-dateTo range on incoming date and with
            // one of the given statuses.
            Criteria criteria = HibernateSession.get().createCriteria(documentType.getDocumentClass())
                    .add(AbstractDocument.DATE_INCOMING.betweenIncludingLower(dateFrom, dateTo))
                    .add(AbstractDocument.STATUS.isIn(statuses))
                    .add(Restrictions.or(AbstractInvoiceDocument.DEFAULT_STORE.isIn(storesPart), AbstractInvoiceDocument.DEFAULT_STORE.isNull()));
            if(onlyWithSupplier) {
                criteria.add(AbstractInvoiceDocument.SUPPLIER.isNotNull());
            }
            return builder.buildAndList(criteria);
        });
        List<InvoiceDocumentSimpleListRecord> result = new ArrayList<>();
        // Id, date and number must be present in every row; the supplier is required only when
        // onlyWithSupplier is set, which matches the not-null restriction added to the query.
        for (CriteriaResult row : criteriaResults) {
            result.add(new InvoiceDocumentSimpleListRecord(
                    Objects.requireNonNull(row.get(Entity.ID.typedValue())),
                    Objects.requireNonNull(row.get(AbstractDocument.DATE_INCOMING.typedValue())),
                    Objects.requireNonNull(row.get(AbstractDocument.DOCUMENT_NUMBER.typedValue())),
                    onlyWithSupplier ? Objects.requireNonNull(row.get(AbstractInvoiceDocument.SUPPLIER.typedValue())) : row.get(AbstractInvoiceDocument.SUPPLIER.typedValue())
            ));
        }
        return result;
    }

    /**
     * Loads the given ids and builds list records for them, with the date interval derived from
     * the loaded documents themselves.
     */
    @Op
    @UsesDB
    @NotNull
    public static List<AbstractDocumentListRecord> getIncomingDocumentsRecordsByIds(
            @Arg("docType") @NotNull DocumentType docType,
            @Arg("ids") @NotNull List<Guid> ids) {
        List<AbstractDocument<?>> documents = getDocuments(docType, ids);
        // Empty when no id resolves to a document, which also keeps get(0) below from failing.
        if (documents.isEmpty()) {
            return Collections.emptyList();
        }

        // Both bounds start at the first document's date and widen over all documents; for dates
        // on days 3, 1 and 7 the interval becomes day 1 to day 7, inclusive.
        Date minDate = documents.get(0).getDateIncoming();
        Date maxDate = documents.get(0).getDateIncoming();
        for (AbstractDocument<?> document : documents) {
            if (minDate.after(document.getDateIncoming())) {
                minDate = document.getDateIncoming();
            }
            if (maxDate.before(document.getDateIncoming())) {
                maxDate = document.getDateIncoming();
            }
        }
        IntervalCriteria<Date> dateCriteria = IntervalCriteria.betweenInclusive(minDate, maxDate);
        // The record builder receives exactly the span covered by the loaded documents, so nothing
        // is cut off by the interval.
        return Objects.requireNonNull(docType.getRecordBuilder()).build(documents, dateCriteria);
    }

    /**
     * ищется связанный с incomingInvoiceId расходный документ
     */
    @Op
    @UsesDB
    @Nullable
    public static Guid getLinkedOutgoingInvoiceIdByIncoming(@Arg("incomingInvoiceId") final Guid incomingInvoiceId) {
        // Stays null when the id is null or no outgoing invoice references it; otherwise the first
        // match returned by the database, since at most one row is fetched.
        Guid result = null;
        if (incomingInvoiceId != null) {
            @SuppressWarnings("unchecked")
            List<Guid> outgoingInvoiceIds = HibernateSession.get().createCriteria(OutgoingInvoice.class)
                    .add(Restrictions.eq("internalIncomingInvoiceId", incomingInvoiceId))
                    .setProjection(OutgoingInvoice.ID.value())
                    .setMaxResults(1)
                    .list();
            if (!CollectionUtils.isEmpty(outgoingInvoiceIds)) {
                result = outgoingInvoiceIds.get(0);
            }
        }
        return result;
    }

    /**
     *  Возвращает фактическую себестоимость документов в разрезе товаров.
     */
    @Op
    @UsesDB
    public static Map<Guid, BigDecimal> getDocumentsItemsCosts(@Arg("documentsIds") List<Guid> documentsIds) {
        // Merges the per-document maps; item ids are expected to be distinct across documents,
        // otherwise a later document's cost for the same key overwrites an earlier one.
        Map<Guid, BigDecimal> resultMap = new HashMap<>();
        for (final Guid documentId : documentsIds) {
            resultMap.putAll(getDocumentItemsCosts(documentId));
        }
        return resultMap;
    }

    /**
     * Возвращает фактическую себестоимость документа в разрезе товаров.
     */
    @Op
    @UsesDB(requiresSync = false)
    public static Map<Guid, BigDecimal> getDocumentItemsCosts(@Arg("documentId") final Guid documentId) {
        // Delegates entirely to DocumentsDao; the map is keyed by document item id, which the
        // pricing methods below look up with item.getId().
        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        return documentsDao.getDocumentItemsCosts(documentId);
    }

    /**
     * Возвращает цены для каждой строки
     */
    @Op
    @UsesDB
    public static Map<Guid, PricingInfo> getDocumentItemsPricing(
            @Arg("documentId") final Guid documentId,
            @Arg("pricingParameters") final PricingParameters pricingParameters) {

        // Only assembly, writeoff or outgoing documents can be priced; an id that does not load as
        // such a document is reported as not saved.
        DocumentsDao documentDao = RestoServiceLocator.get(DocumentsDao.class);
        AbstractAssemblyWriteoffOutgoingDocument<?, ?> document = documentDao.getDocument(AbstractAssemblyWriteoffOutgoingDocument.class, documentId);
        if(document != null) {
            return getDocumentItemsPricing(document, pricingParameters);
        } else {
            throw DisplayableException.error(RestoServerErrors.Document_is_not_saved);
        }
    }

    /**
     * Возвращает цены для каждой строки режим расчета по ФС
     */
    public static Map<Guid, PricingInfo> getDocumentItemsPricing(@NotNull final AbstractAssemblyWriteoffOutgoingDocument<?,?> document,
                                                          @NotNull final PricingParameters parameters) {
        // Fetches actual item costs from the database and passes them to the pricing overload that
        // takes costs as an argument.
        Map<Guid, BigDecimal> itemsCosts = getDocumentItemsCosts(document.getId());
        return getDocumentItemsPricing(document, parameters, itemsCosts);
    }

    /**
     * Возвращает цены для каждой строки режим расчета по ФС с заранее расчитанными себестоимостями
     */
    public static Map<Guid, PricingInfo> getDocumentItemsPricing(@NotNull final AbstractAssemblyWriteoffOutgoingDocument<?,?> document,
                                                                 @NotNull final PricingParameters parameters,
                                                                 @NotNull final Map<Guid, BigDecimal> itemsCosts) {
        //чтоб не портить вход клонируем
        final PricingParameters pricingParameters = EntityUtil.deepClone(parameters);
        // The cloned parameters are reused and overwritten for every item, each iteration
        // narrowing the products to one and possibly replacing the document VAT map.
        final Map<Guid, PricingInfo> result = Maps.newHashMap();
        for(final AbstractAssemblyWriteoffOutgoingItem<?> item : document.getItems()) {
            final Product product = item.getProduct();

            pricingParameters.setProducts(Collections.singleton(product));

            // Document VAT percents are taken from the item only when the VAT source is unset or
            // ORIGINAL; for other sources the parameters keep whatever VAT setting they already
            // had.
            if(pricingParameters.getNdsSource() == null || pricingParameters.getNdsSource() == VatValueSource.ORIGINAL) {
                pricingParameters.setNdsPercentsByDocument(Collections.singletonMap(product, item.getNdsPercent()));
            }

            // A document without a supplier is priced without a client price category.
            ClientPriceCategory category = document.getSupplier() == null? null : document.getSupplier().getPriceCategory();
            // The builder sees one store/product pair with this item's actual cost, which may be
            // null when the costs map has no entry for the item.
            FactCostPriceBuilder priceBuilder = new FactCostPriceBuilder(
                    pricingParameters,
                    Collections.singletonMap(
                            new StoreProductPair(item.getStore(), product),
                            itemsCosts.get(item.getId())),
                    category);
            Map<Product, PricingInfo> prices = priceBuilder.buildPrices();
            // Items for which the builder produced no prices are left out of the result rather
            // than mapped to null.
            if(!prices.isEmpty()) {
                result.put(item.getId(), prices.get(product));
            }
        }
        return result;
    }

    /**
     * Возвращает информацию по транзакциям для строк документа
     * @param documentId идентификатор документа, по которому ищутся транзакции
     */
    @Op
    @UsesDB
    public static List<StoreTransactionInfo> getDocumentTransactions(
            @Arg("documentId") @NotNull Guid documentId,
            @Arg("documentItemIds") @Nullable Set<Guid> documentItemIds) {
        // Always includes the total amount on stock before the document for each row, which costs
        // an extra query.
        return getDocumentTransactionsImpl(documentId, documentItemIds, true);
    }

    /**
     * Produces one StoreTransactionInfo per store/product pair of the document's transactions,
     * optionally enriched with the balance before the document date.
     */
    private static List<StoreTransactionInfo> getDocumentTransactionsImpl(
            @NotNull Guid documentId,
            @Nullable Set<Guid> documentItemIds,
            boolean withTotalAmountBefore) {
        final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // A null item filter is passed as an empty set, never as null.
        final DocumentTransactionsInfo info = transactionsDao.getDocumentTransactionsInfo(
                documentId,
                documentItemIds==null? Collections.emptySet() : documentItemIds);

        // Collects, per store, the products seen in the transactions so the balance query asks
        // only for pairs that appear in the result.
        Map<Store, List<Product>> storeProductFilter = new HashMap<>();
        final List<StoreTransactionInfo> result = new ArrayList<>();
        info.getProductValuesByStoreProduct().forEach((key, value) -> {
            Store store = key.getStore();
            Product product = key.getProduct();
            // Amount and sum come from the aggregated transaction values; the balance before
            // starts as null and is filled in below only when requested.
            result.add(new StoreTransactionInfo(store, product, value.getAmount(), value.getSum(), null));
            if(withTotalAmountBefore) {
                storeProductFilter.computeIfAbsent(store, k -> new ArrayList<>()).add(product);
            }
        });
        if(withTotalAmountBefore) {
            // The balance is taken as of the document date reported in the transactions info, for
            // exactly the collected store/product pairs.
            AmountMap<StoreProductPair, BigDecimal> totalAmountSelectResult = RestoServiceLocator.get(TransactionsDao.class).getTotalAmountForStoreProducts(DateUtils.toDate(info.getDate()), storeProductFilter);
            for(StoreTransactionInfo storeProduct : result){
                // Each row is matched to its balance by a fresh StoreProductPair built from the
                // row's store and product, so pair equality must rely on those two values.
                BigDecimal amount = totalAmountSelectResult.getAmount(new StoreProductPair(storeProduct.getStore(), storeProduct.getProduct()));
                storeProduct.setTotalAmountBefore(amount);
            }
        }
        return result;
    }

    @Op
    @UsesDB
    @IgnoreUsageCheck("Used in ApiV3")
    public static Map<Guid, List<StoreTransactionInfo>> getDocumentsTransactions(
            @Arg("documentIds") @NotNull Collection<Guid> documentIds) {
        // Runs the single-document lookup for each id, including the balance-before query, so the
        // number of queries grows with the number of ids.
        Map<Guid, List<StoreTransactionInfo>> result = Maps.newHashMap();

        for (Guid id : documentIds) {
            result.put(id, getDocumentTransactions(id, null));
        }

        return result;
    }

    @Op
    @UsesDB
    public static Map<Guid, List<StoreTransactionInfo>> getDocumentsTransactionsWithoutTotalAmountsBefore(
            @Arg("documentIds") @NotNull Collection<Guid> documentIds) {
        // Same as getDocumentsTransactions but skips the balance-before query, leaving
        // totalAmountBefore null on every row.
        Map<Guid, List<StoreTransactionInfo>> result = Maps.newHashMap();

        for (Guid id : documentIds) {
            result.put(id, getDocumentTransactionsImpl(id, null, false));
        }

        return result;
    }

    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    /**
     * Метод возвращает список документов по заданным типам и идентификаторам
     */
    public static Map<DocumentType, List<AbstractDocument<?>>> getDocumentsByTypes(
            @Arg("typeIds") Map<DocumentType, List<Guid>> typeIds) {
        // Each type is loaded with its own id list; ids that do not load as that type are simply
        // absent from its list.
        Map<DocumentType, List<AbstractDocument<?>>> result = Maps.newHashMapWithExpectedSize(typeIds.size());

        for (Map.Entry<DocumentType, List<Guid>> data : typeIds.entrySet()) {
            result.put(data.getKey(), getDocuments(data.getKey(), data.getValue()));
        }
        return result;
    }

    @Op
    @UsesDB(requiresSync = false)
    @Nullable
    public static AbstractDocument<?> getDocument(@Arg("docType") DocumentType docType, @Arg("id") Guid id) {
        // Returns null when no document of the type's class has this id.
        return RestoServiceLocator.get(DocumentsDao.class).getDocument(docType.getDocumentClass(), id);
    }

    @Op
    @UsesDB(requiresSync = false)
    @Nullable
    public static AbstractDocument<?> getAbstractDocument(@Arg("id") Guid id) {
        // Loads by the common base class, so the caller need not know the document's concrete
        // type.
        return RestoServiceLocator.get(DocumentsDao.class).getDocument(AbstractDocument.class, id);
    }

    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static Collection<AbstractDocument<?>> getAbstractDocuments(
            @Arg("documentIds") @NotNull final Collection<Guid> documentIds) {
        // Ids with no document are skipped, so the result can be shorter than the input and keeps
        // input order.
        Collection<AbstractDocument<?>> documents = new ArrayList<>(documentIds.size());
        for (Guid id : documentIds) {
            AbstractDocument<?> document = getAbstractDocument(id);
            if (document != null) {
                documents.add(document);
            }
        }
        return documents;
    }

    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static List<AbstractDocument<?>> getDocuments(@Arg("docType") @NotNull final DocumentType docType,
                                                         @Arg("ids") @NotNull final List<Guid> ids) {
        // Missing ids are dropped silently; the list follows the order of the given ids.
        List<AbstractDocument<?>> documents = Lists.newArrayList();
        for (Guid id : ids) {
            AbstractDocument<?> document = getDocument(docType, id);
            if (document != null) {
                documents.add(document);
            }
        }
        return documents;
    }

    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static List<AbstractDocument<?>> getDocumentsByTypeList(
            @Arg("docTypes") @NotNull final List<DocumentType> docTypes,
            @Arg("ids") @NotNull final List<Guid> ids) {

        // Every id is tried against every type, so an id matching none of them contributes
        // nothing, and one matching several types appears once per match.
        List<AbstractDocument<?>> documents = Lists.newArrayList();
        for (DocumentType type : docTypes) {
            documents.addAll(getDocuments(type, ids));
        }
        return documents;
    }

    @Op
    public static Boolean deleteIncomingDocument(@Arg("documentId") Guid documentId, @Arg("docType") DocumentType docType) {
        // getStrict is used, so a missing document raises an error instead of returning false.
        @SuppressWarnings("unchecked")
        final AbstractDocument<?> document = RestoServiceLocator.get(EntityManager.class)
                .getStrict(docType.getDocumentClass(), documentId);
        // Already deleted documents are left alone; otherwise a deep clone is saved with DELETED
        // status through the full save path, including the period checks.
        if (document.getStatus() != DocumentStatus.DELETED) {
            saveDocumentWithStatus(EntityUtil.deepClone(document), DocumentStatus.DELETED);
        }
        // The returned flag is read from the instance loaded at the start, not from the clone that
        // was saved.
        return document.getStatus() == DocumentStatus.DELETED;
    }

    /**
     * Метод восстанавливает из удаленных поданный документ, устанавливая статус в NEW (новый)
     * @param documentId идентификатор документа, помеченного на удаление
     * @param docType тип документа
     */
    @Op
    public static void unDeleteIncomingDocument(@Arg("documentId") Guid documentId, @Arg("docType") DocumentType docType) {
        // Restoring a deleted document always returns it to NEW status.
        unDeleteIncomingDocumentWithStatus(documentId,docType, DocumentStatus.NEW);
    }

    /**
     * Метод восстанавливает из удаленных поданный документ, устанавливая статус в переданный
     * @param documentId - идентификатор документа, помеченного на удаление
     * @param docStatus - устанавливаемый статус
     */
    public static void unDeleteIncomingDocumentWithStatus(Guid documentId, DocumentType docType, DocumentStatus docStatus) {
        @SuppressWarnings("unchecked")
        final AbstractDocument<?> document = RestoServiceLocator.get(EntityManager.class)
                .getStrict(docType.getDocumentClass(), documentId);
        // Only deleted documents are restored; a document in any other status is left unchanged
        // and no error is raised.
        if (document.getStatus() == DocumentStatus.DELETED) {
            saveDocumentWithStatus(EntityUtil.deepClone(document), docStatus);
        }
    }

    @Op
    @Nullable
    public static DocumentValidationResult saveOrUpdateDocument(@Arg("document") AbstractDocument<?> document,
                                                                @Arg("suppressWarnings") @Nullable Collection<ValidationWarning> suppressWarnings) {
        // Warnings listed by the client are added to the validation context of the current call
        // before the save, so the save does not report them again.
        if(null != suppressWarnings) {
            ServiceMethodCaller.getValidationContext().addSuppressWarnings(suppressWarnings);
        }
        // Saves with the status the client put on the document and without number validation.
        return saveDocumentWithStatus(document, document.getStatus());
    }

    @Op
    @Nullable
    public static DocumentValidationResult saveOrUpdateDocumentWithValidation(@Arg("document") AbstractDocument<?> document,
                                                                              @Arg("suppressWarnings") @Nullable Collection<ValidationWarning> suppressWarnings) {
        if(null != suppressWarnings) {
            ServiceMethodCaller.getValidationContext().addSuppressWarnings(suppressWarnings);
        }
        // Same as saveOrUpdateDocument, but the document number is validated first and an invalid
        // result is returned without saving.
        return saveDocumentWithStatus(document, document.getStatus(), true);
    }

    @Nullable
    public static DocumentValidationResult saveDocumentWithStatus(AbstractDocument<?> document, DocumentStatus newStatus) {
        // The two-argument form never validates the number.
        return saveDocumentWithStatus(document, newStatus, false);
    }

    /**
     * Returns null only if nothing sets a result, which the shown paths never do: an invalid
     * number returns early with its result, and every save ends with a result carrying the saved
     * number.
     */
    @Nullable
    public static DocumentValidationResult saveDocumentWithStatus(AbstractDocument<?> document,
                                                                  @Nullable DocumentStatus newStatus,
                                                                  boolean validateNumber) {
        // The XML dump of the whole document is built only when trace logging is on, since
        // serialising it is costly.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("saveDocumentWithStatus(%s, %s, %s)%n%s",
                    document, newStatus, validateNumber, XMLConverter.INSTANCE.getXml(document)));
        }

        // Both the back-date and closed-period checks run on the new version first, so a document
        // cannot be moved into a forbidden date or department.
        assertBackDatePermission(document.getDateIncoming());
        assertClosingPeriodPermission(document);

        DocumentValidationResult result = null;

        // document приходит клиентом, поэтому старый берем из базы
        AbstractDocument<?> oldDocument = RestoServiceLocator.get(EntityManager.class).get(document.getClass(), document.getId());
        // The client sends the document, so the stored version is looked up first in the entity
        // manager and then, if absent there, loaded from the database.
        if (oldDocument == null) {
            oldDocument = AbstractDocument.tryLoadDocumentFromDb(document);
        }
        if (oldDocument != null) {
            // The stored version is checked too, so a document cannot be moved out of a closed or
            // back-dated period either.
            assertBackDatePermission(oldDocument.getDateIncoming());
            assertClosingPeriodPermission(oldDocument);
        }
        if (validateNumber) {
            // Number validation compares against the stored version; when it fails the method
            // returns before onBeforeUserSave and before any save.
            result = validateDocumentNumber(document, oldDocument);
            if (!result.isValid()) {
                return result;
            }
        }
        // даём документу обработать изменения относительно старой версии перед сохранением
        document.onBeforeUserSave(oldDocument, newStatus);

        // A department move is recorded only for documents that already existed.
        if (oldDocument != null) {
            processDepartmentChange(oldDocument, document);
        }

        // The save is stamped with the session user, which may be null, and the operation date of
        // the current call.
        document.saveWithStatus(newStatus, TerminalSessionImpl.getUserSafe(), TerminalSessionImpl.getOpDate());
        if (result == null) {
            result = new DocumentValidationResult(document.getDocumentNumber(), true);
        } else {
            // The validation result built earlier still holds the old number, so it is updated
            // with the number the document actually got when saved.
            result.setDocumentNumber(document.getDocumentNumber());
        }
        return result;
    }

    // при смене подразделения документа в сетевой редакции он помечается удалённым в прежнем подразделении
    private static void processDepartmentChange(@NotNull AbstractDocument<?> oldDocument, @NotNull AbstractDocument<?> document) {
        // Only the chain edition tracks departments this way; other editions skip it entirely.
        if (EditionManager.getInstance().current().isChain()) {
            DepartmentEntity oldDocDepartment = oldDocument.getSingleDepartment();
            DepartmentEntity docDepartment = document.getSingleDepartment();
            // Moving from a department to no department also counts as a change, while a document
            // that had no single department never produces a deletion record.
            if (oldDocDepartment != null && !oldDocDepartment.equals(docDepartment)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "Document %s will be deleted from department %s",
                            oldDocument,
                            oldDocDepartment));
                }
                @SuppressWarnings("ConstantConditions")
                DeletedEntity deletedEntity = new DeletedEntity(oldDocument, oldDocDepartment.getId());
                deletedEntity.save();
            }
        }
    }

    /**
     * Users without the back-date permission may not touch documents dated before the start of
     * today; with no session user the check is skipped.
     */
    public static void assertBackDatePermission(@NotNull Date itemDate) {
        User user = TerminalSessionImpl.getUserSafe();
        if (user != null) {
            Date todayStart = DateUtils.toStartOfTheDay(new Date());
            // The comparison is against midnight today, so any time earlier today passes while a
            // document from yesterday fails unless the user holds CAN_EDIT_BACKDATE_DOCUMENTS.
            if (!checkBackDatePermission(itemDate, todayStart, Permission.CAN_EDIT_BACKDATE_DOCUMENTS)) {
                LOG.info(MessageFormat.format("User {0} not allowed to edit backdate documents. Date checked: {1}. Restriction date: {2}",
                        user,
                        DateUtils.DATETIME_ISO_FORMAT.format(itemDate),
                        DateUtils.DATETIME_ISO_FORMAT.format(todayStart)));
                throw DisplayableException.error(RestoServerErrors.Document_backdate_edit_permission_denied);
            }
        }
    }

    /**
     * Menu change documents span a period and get their own check; every other document is checked
     * by its incoming date and departments.
     */
    public static void assertClosingPeriodPermission(AbstractDocument<?> document) {
        if (document instanceof TreeMenuChangeDocument) {
            assertClosingPeriodPermissionForTreeMenuChangeDocument((TreeMenuChangeDocument) document);
        } else {
            assertClosingPeriodPermission(document.getDateIncoming(), document.getDepartments());
        }
    }

    /**
     * A null department collection means all non-deleted departments are checked.
     */
    public static void assertClosingPeriodPermission(@NotNull Date itemDate, @Nullable Collection<DepartmentEntity> departments) {
        if (departments == null) {
            departments = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class);
        }
        // Closed periods cannot be overridden by any permission, because null is passed; closing
        // periods can, by CAN_CHANGE_DOCUMENTS_IN_CLOSING_PERIOD.
        Map<String, Date> closedDepartments = getClosedDepartments(departments, itemDate, department -> department.getPeriodCloseDate(), null);
        Map<String, Date> closingDepartments = getClosedDepartments(departments, itemDate, department -> department.getPeriodClosingDate(), Permission.CAN_CHANGE_DOCUMENTS_IN_CLOSING_PERIOD);

        if (closedDepartments.isEmpty() && closingDepartments.isEmpty()) {
            return;
        }

        // skipNulls drops whichever part had no departments, so the message holds one or two
        // paragraphs separated by a newline.
        final String message = Joiner.on('\n').skipNulls().join (
                formatPeriodClosedMessage(RestoServerErrors.Document_edit_in_closed_denied, closedDepartments),
                formatPeriodClosedMessage(RestoServerErrors.Document_edit_in_closing_period_permission_denied, closingDepartments)
        );

        throw new DisplayableException(message);
    }

    /**
     * Returns department name mapped to its restriction date, for departments where the document
     * date falls before that date and the permission, if any, is not held; names serve as keys, so
     * equal names collapse into one entry.
     */
    private static Map<String, Date> getClosedDepartments(@Nullable Iterable<DepartmentEntity> departments,
                                                  @NotNull final Date restrictionDate,
                                                  @NotNull final Function<DepartmentEntity, Date> dateFunction,
                                                  final @Nullable Permission permission){
        if(null == departments){
            departments = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class);
        }

        // A LinkedHashMap keeps departments in the order they were iterated, which is the order
        // they appear in the message.
        final Map<String, Date> result = Maps.newLinkedHashMap();

        for(final DepartmentEntity department : departments) {
            Date closeDate = dateFunction.apply(department);
            // Arguments are passed in checkBackDatePermission's order: document date first,
            // department close date as the restriction; a department with no close date never
            // blocks.
            if (!checkBackDatePermission(restrictionDate, closeDate, permission)) {
                result.put(department.getName(), closeDate);
            }
        }
        return result;
    }

    private static void assertClosingPeriodPermissionForTreeMenuChangeDocument(TreeMenuChangeDocument document) {
        // The end date of the menu change period must pass both the closed and closing checks.
        assertClosingPeriodPermission(document.getDateTo(), document.getDepartments());

        // The incoming date is checked against closing periods only, so a closed period before the
        // document's own date does not block it here.
        final Map<String, Date> closingDepartments = getClosedDepartments(document.getDepartments(), document.getDateIncoming(), department -> department.getPeriodClosingDate(), Permission.CAN_CHANGE_DOCUMENTS_IN_CLOSING_PERIOD);
        final String message = formatPeriodClosedMessage(RestoServerErrors.Document_edit_in_closing_period_permission_denied, closingDepartments);

        if(null != message){
            throw new DisplayableException(message);
        }
    }

    @Nullable
    private static String formatPeriodClosedMessage(final LocalizedMessages resEnum, final Map<String, Date> closedDepartments) {
        if(closedDepartments.isEmpty()){
            return null;
        }
        // With departments restricted from one day and from five days later, the earlier of the
        // two is used as the headline date.
        final Date date = Collections.min(closedDepartments.values());
        String departments = Joiner.on('\n').join(Iterables.transform(closedDepartments.entrySet(), new Function<Map.Entry<String, Date>, String>() {
            @Override
            public String apply(Map.Entry<String, Date> entry) {
                return entry.getKey() + " (" + DateUtils.DATE_FORMAT.format(entry.getValue()) + ")";
            }
            }
        ));
        return LocalizationUtil.getMessage(resEnum, date, "\n" + departments);
    }

    /**
     * Allowed when there is no restriction, when the item date is on or after the restriction, or
     * when a permission is given and the session holds it.
     */
    private static boolean checkBackDatePermission(@NotNull Date itemDate, @Nullable Date restrictionDate, @Nullable Permission permission) {
        return restrictionDate == null
                || itemDate.compareTo(restrictionDate) >= 0 || permission != null && TerminalSessionImpl.checkPermission(permission);
    }

    @Op
    public static DocumentValidationResult saveDocumentNumberWithValidation(@Arg("stubDocument") StubDocument stubDocument) {
        // The stub's number is saved only when validation passes; the result is returned either
        // way so the client can show errors or a suggested number.
        DocumentValidationResult validationResult = validateDocumentNumber(stubDocument);
        if (validationResult.isValid()) {
            stubDocument.saveNumber();
        }
        return validationResult;
    }

    @Op
    public static DocumentValidationResult validateDocumentNumber(
            @Arg("document") AbstractDocument document
    ) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The stored document is looked up by id; for a new document it is null, and the number is
        // then validated as a fresh one.
        AbstractDocument<?> oldDocument = entityManager.get(AbstractDocument.class, document.getId());
        return validateDocumentNumber(document, oldDocument);
    }

    public static DocumentValidationResult validateDocumentNumber(
            @Arg("document") @NotNull AbstractDocument<?> document,
            @Arg("oldDocument") @Nullable AbstractDocument<?> oldDocument) {
        final DocumentNumberManager documentNumberManager = getDocumentNumberManager();
        final String oldDocumentNumber = oldDocument != null ? oldDocument.getDocumentNumber() : null;
        final String documentNumber = document.getDocumentNumber();

        // An empty number is rejected outright with a newly suggested number; the result carries
        // the old number, or null for a new document.
        if (StringUtils.isEmpty(documentNumber)) {
            DocumentValidationResult result = new DocumentValidationResult(oldDocumentNumber,
                    LocalizationUtil.getMessage(RestoServerErrors.Document_number_must_not_be_empty));
            result.setOtherSuggestedNumber(documentNumberManager.generateNew(document));
            return result;
        }
        final Collection<String> errorMessages = Lists.newArrayList();
        // The uniqueness check runs only when the number differs from the stored one; keeping
        // number 15 on re-save skips it, while any new document is always checked.
        if (oldDocumentNumber == null || !oldDocumentNumber.equals(documentNumber)) {
            // Uniqueness is checked within the document's type and year as given by
            // DocumentNumberManager.documentYear.
            final boolean isUsed = documentNumberManager.isUsed(document.getType(), DocumentNumberManager.documentYear(document), documentNumber);
            if (isUsed) {
                errorMessages.add(LocalizationUtil.getMessage(RestoServerErrors.Document_number_conflict));
            }
        }

        // DocumentNumberManager decides whether changes between the versions require a different
        // number.
        if(documentNumberManager.shouldNumberBeChanged(oldDocument, document)) {
            errorMessages.add(LocalizationUtil.getMessage(RestoServerErrors.Document_number_specific_information_changed));
        }

        // A valid result carries the old number; saveDocumentWithStatus later replaces it with the
        // saved one.
        if (errorMessages.isEmpty()) {
            return new DocumentValidationResult(oldDocumentNumber, true);
        }

        // Conflicts are reported as a warning with all messages joined by newlines and a fresh
        // number suggested, leaving the client to choose.
        DocumentValidationResult result = new DocumentValidationResult(oldDocumentNumber, false);
        result.setWarning(true);
        result.setErrorMessage(Joiner.on("\n").join(errorMessages));
        result.setOtherSuggestedNumber(documentNumberManager.generateNew(document));

        return result;
    }

    public static DocumentNumberManager getDocumentNumberManager() {
        return RestoServiceLocator.get(DocumentNumberManager.class);
    }

    @Op
    public static String getNextDocumentNumber(@Arg("documentType") DocumentType documentType) {
        // Asks the manager for a batch of one number and returns it.
        return getDocumentNumberManager().generateNew(documentType, 1).get(0);
    }

    @Op
    public static List<String> getNextDocumentNumbers(@Arg("documentType") DocumentType documentType,
                                                      @Arg("documentCount") int documentCount) {
        return getDocumentNumberManager().generateNew(documentType, documentCount);
    }

    @Op
    public static String getNewDocumentNumber(@Arg("document") AbstractDocument<?> document){
        return getDocumentNumberManager().generateNew(document);
    }

    @Op
    public static void undoProcessDocument(@Arg("documentId") Guid documentId,
                                           @Arg("documentType") DocumentType documentType) {
        // The reverse of processing: only a PROCESSED document is saved back as NEW, from a deep
        // clone, and a missing or unprocessed document is ignored.
        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        @SuppressWarnings("unchecked")
        final AbstractDocument<?> oldDocument = documentsDao.getDocument(documentType.getDocumentClass(),
                documentId);
        if (oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED) {
            saveDocumentWithStatus(EntityUtil.deepClone(oldDocument), DocumentStatus.NEW);
        }
    }

    @Op
    @UsesDB
    @Nullable
    public static AbstractDocument duplicateDocument(@Arg("type") DocumentType type, @Arg("documentId") Guid documentId) {
        // Returns null when no document of this type has the id.
        final DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
        final AbstractDocument<?> oldDocument = dao.getDocument(type.getDocumentClass(), documentId);

        if(oldDocument == null) {
            return null;
        }
        // The new number is obtained through RestoExecutor.execNow, and the duplicate receives it.
        String newDocumentNumber = RestoServiceLocator.get(RestoExecutor.class).execNow(() -> {
            return getNextDocumentNumber(type);
        });
        return oldDocument.duplicate(newDocumentNumber);
    }

    /**
     * Each copy gets stores remapped by the mapping, a number generated and consumed from the
     * counter, and is saved with the original's status and number validation.
     */
    private static void duplicateAndProcessDocuments(Collection<AbstractStoreDocument<?>> oldDocuments, Map<Store,Store> storesMapping){
        if(oldDocuments==null || oldDocuments.isEmpty()){
            return;
        }

        final DocumentNumberManager docNumberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        for (AbstractStoreDocument<?>oldDocument : oldDocuments) {
            if (oldDocument == null) continue;

            AbstractStoreDocument<?> copy = oldDocument.duplicateAndUpdateStores(storesMapping);
            // generateNewAndIncrement both produces and advances the counter, so consecutive
            // copies in the loop receive different numbers.
            copy.setDocumentNumber(docNumberManager.generateNewAndIncrement(copy));

            DocumentValidationResult validationResult = saveDocumentWithStatus(copy, oldDocument.getStatus(), true);
            // The first copy that fails validation stops the loop with its error message; copies
            // before it have already been through the save path.
            if (validationResult != null && !validationResult.isValid()) {
                throw new DisplayableException(validationResult.getErrorMessage());
            }
        }
    }

    /**
     * Loads the ids as store documents and passes them on; an empty or null id collection does
     * nothing.
     */
    private static void duplicateAndProcessDocumentsByIds(Collection<Guid> oldDocuments, Map<Store,Store> storesMapping){
        if(oldDocuments==null || oldDocuments.isEmpty()){
            return;
        }

        Collection<AbstractStoreDocument<?>> documentsToCopy = getDocumentsByIds(oldDocuments);
        duplicateAndProcessDocuments(documentsToCopy, storesMapping);
    }

    /**
     * Метод дублирует документы и сохраняет их со статусом как у исходного
     *
     * @param oldDocuments - коллекция документов для дублирования
     * @param storesMapping - соответствие складов из исходных документов складам в новых.
     */
    @Op
    public static void duplicateAndProcessNontypedDocumentsByIds(@Arg("oldDocuments") Collection<Guid> oldDocuments, @Arg("storesMapping") Map<Store,Store> storesMapping){
        if(oldDocuments==null || oldDocuments.isEmpty()){
            return;
        }
        // Ids that do not resolve to store documents are dropped before duplication.
        duplicateAndProcessDocuments(getDocumentsByIds(oldDocuments), storesMapping);
    }

    @Op
    public static Collection<AbstractStoreDocument<?>> getDocumentsByIds(@Arg("oldDocuments") Collection<Guid> oldDocuments) {
        // A HashSet gives no order and removes duplicates, and ids that do not load as store
        // documents are skipped.
        Collection<AbstractStoreDocument<?>> documentsToCopy = Sets.newHashSet();
        for (Guid id : oldDocuments) {
            AbstractStoreDocument<?> document = RestoServiceLocator.get(EntityManager.class).get(AbstractStoreDocument.class, id);
            if (document != null) {
                documentsToCopy.add(document);
            }
        }
        return documentsToCopy;
    }

    /**
     * Возвращает список всех складов из переданной коллекции документов
     * @param documents - коллекция документов
     */
    private static Collection<Store> getDocumentsStores(Collection<AbstractStoreDocument<?>> documents) {
        // A null or empty input gives an empty set; null entries in the collection are ignored.
        if (documents == null || documents.isEmpty()) {
            return Sets.newHashSet();
        }
        Set<Store> result = Sets.newHashSet();
        for (AbstractStoreDocument<?> document : documents) {
            if (document == null)
                continue;
            // All stores of all documents are merged into one set, so a store shared by several
            // documents appears once.
            result.addAll(document.getAllStores());
        }
        return result;
    }

    @Op
    public static Collection<Store> getDocumentsStoresByIds(@Arg("documents") Collection<Guid> documents) {
        // Returns the union of stores across the given documents, typically used to build the
        // store mapping for duplication.
        if (documents == null || documents.isEmpty()) {
            return Sets.newHashSet();
        }
        Collection<AbstractStoreDocument<?>> documentsToCopy = getDocumentsByIds(documents);
        return getDocumentsStores(documentsToCopy);
    }

    @Op
    @UsesDB
    public static Collection<PartiallyProcessableDocument<?,?>> generateDocumentsForSessions(@Arg("sessionIds") Collection<Guid> sessionIds) {

        // Payments are indexed by order id; Guava's uniqueIndex throws when two payments share an
        // order id.
        final Collection<OrderPaymentEvent> sessionOrders = RestoServiceLocator.get(OrderPaymentEventsDao.class).getBySessionIds(sessionIds);
        final Map<Guid, OrderPaymentEvent> orderIdIndex = Maps.uniqueIndex(sessionOrders, OrderPaymentEvent::getOrderId);

        // Sales are grouped first by the event's local date and then by their order's payment
        // event.
        final Map<LocalDate, Multimap<OrderPaymentEvent, ItemSaleEvent>> salesData = new HashMap<>();

        for(ItemSaleEvent event : RestoServiceLocator.get(DbSaleEventsDao.class).getBySessionIds(sessionIds)) {
            Multimap<OrderPaymentEvent, ItemSaleEvent> multimap = salesData.get(event.getLocalDate());
            if(null == multimap) {
                multimap = ArrayListMultimap.create();
                salesData.put(event.getLocalDate(), multimap);
            }
            // Every sale event must belong to an order paid in one of the sessions; otherwise
            // requireNonNull throws.
            multimap.put(Objects.requireNonNull(orderIdIndex.get(event.getOrderId())), event);
        }

        Collection<PartiallyProcessableDocument<?,?>> result = Sets.newHashSet();

        // Each date is processed in its own DocumentProcessingState, so documents never mix sales
        // of different days.
        for(final Multimap<OrderPaymentEvent, ItemSaleEvent> data : salesData.values()) {
            final DocumentProcessingState processingState = new DocumentProcessingState();
            processingState.sessionWriteoff().addOrders(data.keySet());
            processingState.sessionWriteoff().addEvents(data.values());
            result.addAll(processingState.sessionWriteoff().generateUnsavedDocuments());
        }

        for(final PartiallyProcessableDocument<?,?> doc : result) {
            doc.setEditable(true);
            // The session id is set only when exactly one session was requested, since with
            // several sessions a document cannot name a single one.
            if(sessionIds.size() == 1) {
                doc.setSessionId(sessionIds.iterator().next());
            }
        }

        // Numbers are assigned last, after all documents of all days are generated, so they are
        // drawn in one batch per type.
        setNumbers(result);

        return result;
    }

    private static void setNumbers(Collection<PartiallyProcessableDocument<?, ?>> documents) {
        // номера продажным документам и списаниям выдаются отдельно по каждому типу
        final List<SalesDocument> salesDocuments = Lists.newArrayList();
        // Documents that are neither sales nor writeoff documents receive no number here.
        final List<WriteoffDocument> writeoffDocuments = Lists.newArrayList();
        for(final PartiallyProcessableDocument<?, ?> doc : documents) {
            if(doc instanceof SalesDocument) {
                salesDocuments.add((SalesDocument) doc);
            } else if(doc instanceof WriteoffDocument) {
                writeoffDocuments.add((WriteoffDocument) doc);
            }
        }

        final DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        // Both batches are generated inside one transaction so the two number reservations are
        // made together.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            List<String> salDocNumbers = numberManager.generateNew(DocumentType.SALES_DOCUMENT, salesDocuments.size());
            setNumbers(salesDocuments, salDocNumbers);

            List<String> woffDocNumbers = numberManager.generateNew(DocumentType.WRITEOFF_DOCUMENT, writeoffDocuments.size());
            setNumbers(writeoffDocuments, woffDocNumbers);
        });
    }

    /**
     * Pairs documents and numbers in iteration order and stops at the shorter sequence, so surplus
     * documents keep their previous number.
     */
    private static void setNumbers(@NotNull final Iterable<? extends AbstractStoreDocument> documents,
                                   @NotNull final Iterable<String> numbers) {
        final Iterator<? extends AbstractStoreDocument> documentIterator = documents.iterator();
        final Iterator<String> numbersIterator = numbers.iterator();
        while (documentIterator.hasNext() && numbersIterator.hasNext()) {
            final AbstractStoreDocument<?> document = documentIterator.next();
            document.setDocumentNumber(numbersIterator.next());
        }
    }

    /**
     * Существуют ли непроведённые продажные документы за период по указанным складам
     */
    @Op
    @UsesDB
    public static boolean existUnprocessedSalesDocuments(
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo,
            @Arg("stores") @Nullable Set<Store> stores) {
        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        // The range is turned into business-day criteria; a null store set is passed straight to
        // the DAO.
        return documentsDao.existNotProcessedSalesDocuments(DateUtils.getBizDaysCriteria(dateFrom, dateTo), stores);
    }

    @Op
    public static void saveOrUpdateNumberingSettings(@Arg("settings") Collection<ByValue<DocumentNumberingSettings>> settingsByValue) {
        // Numbering settings are refused on a replicating RMS instance, which must receive them
        // from the chain side.
        if(ServerInstance.getCurrent().isReplicatingRMS())
            throw DisplayableException.error(RestoServerErrors.Document_numbering_settings_must_be_changed_in_chain, BrandInfo.SERVER_INSTANCE, BrandInfo.CHAIN_APP_WIN);

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (ByValue<DocumentNumberingSettings> byValue : settingsByValue) {
            // Each setting is merged by value, so detached instances sent by the client are
            // applied to the persisted state.
            entityManager.mergeSaveOrUpdate(byValue.value());
        }
    }

    @Op
    public static Collection<DocumentNumberingAutoincrementValues> getNumberingAutoIncrementValues() {
        final DocumentNumberManager numberManager = getDocumentNumberManager();
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // The first element is always the global counters, requested with a null department,
        // followed by one element per non-deleted department.
        final Collection<DocumentNumberingAutoincrementValues> result = Lists.newArrayList();

        // глобальная
        result.add(numberManager.getAutoIncrementValues(null));

        // отдельно для каждого отдела
        for(DepartmentEntity departmentEntity : entityManager.getAllNotDeletedCopy(DepartmentEntity.class)) {
            result.add(numberManager.getAutoIncrementValues(departmentEntity));
        }
        return result;
    }

    @Op
    public static void setNumberingAutoIncrementValues(@Arg("Values") @NotNull Collection<DocumentNumberingAutoincrementValues> values) {
        final DocumentNumberManager numberManager = getDocumentNumberManager();
        for(DocumentNumberingAutoincrementValues autoincrementValues : values) {
            // Values are applied one by one; a failure part-way leaves earlier entries already
            // applied.
            numberManager.setAutoIncrementValues(autoincrementValues);
        }
    }

    /**
     * Проверка, что все документы учета подаются только из ЦО.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static boolean isAccountingOnlyInChain() {
        // Read from server properties without a transaction and without sending entity updates to
        // the client.
        return RestoServiceLocator.get(RestoProperties.class).isAccountingOnlyInChain();
    }

    /**
     * Вычисляет дату время проведения документа с учетом настроек
     *
     * @param documentType        тип документа
     * @param dayIncoming         бизнес-день документа
     * @param currDateTimeIncoming текущее время
     * Если в настройках указано время, то времмя берется из настроек
     * Если в настрйках указано, взять текущее время то берется текущее. Но для продажного документа (СОЗДАВАЕМОГО из сессии в процессе проведения, так как это всегда старые операционные дни)
     * это запрещено, так это приводит к тому, что операции проведения проводятся в текущем (!!!) опер. дне
     */
    @NotNull
    public static LocalDateTime getDocumentProcessingDate(@NotNull DocumentType documentType, @NotNull LocalDate dayIncoming, @NotNull LocalDateTime currDateTimeIncoming) {
        // With no time setting for the type, the current date-time passed in is used unchanged.
        DefaultDocumentTime timeSettings = getDefaultDocumentTime(documentType);
        if (timeSettings == null) {
            return currDateTimeIncoming;
        }
        switch (timeSettings.getTimeType()) {
            // The configured time of day is placed on the business day; a missing configured time
            // makes requireNonNull throw.
            case SPECIFIC_TIME: {
                LocalDateTime time = LocalDateTime.of(dayIncoming, Objects.requireNonNull(timeSettings.getDefaultDocumentTime()));
                return time;
            }
            // Sales documents are created during processing for past days, so using the current
            // time would place them in today's operation day; that case raises an error instead.
            case CURRENT_TIME:
                //не имеет смысла и вредно для продажных документов которые являются старыми и создаются при проведении СЕЙЧАС
                if (documentType == DocumentType.SALES_DOCUMENT) {
                    throw RestoException.format("Document processing with dateIncoming == CURRENT_TIME (%s) for SalesDocument is forbidden since 3.9." +
                            "Please set SalesDocument processing time by SPECIFIC_TIME (fixed time) or SESSION_END_TIME (session close time)", currDateTimeIncoming);
                }
                return currDateTimeIncoming;
            // Built the same way as SPECIFIC_TIME, from the configured time placed on the business
            // day.
            case SESSION_END_TIME: {
                LocalDateTime time = LocalDateTime.of(dayIncoming, Objects.requireNonNull(timeSettings.getDefaultDocumentTime()));
                return time;
            }
            default:
                throw RestoException.format("Unknown document time type %s when calculating processing date for document type %s", timeSettings.getTimeType(), documentType);
        }
    }

    @NotNull
    public static Date getDocumentProcessingDate(@NotNull DocumentType documentType, @NotNull Date dayIncoming, @NotNull Date currDateTimeIncoming) {
        // Converts Date values to local date and date-time, applies the rules above and converts
        // the result back to Date.
        return DateUtils.toDate(getDocumentProcessingDate(documentType, DateUtils.toLocalDate(dayIncoming), DateUtils.toLocalDateTime(currDateTimeIncoming)));
    }

    @Nullable
    public static DefaultDocumentTime getDefaultDocumentTime(@NotNull DocumentType documentType) {
        // The chain edition reads per-type times from the corporation settings, using an empty
        // DocumentSettings when none exist; other editions read them from the cafe setup.
        final boolean isChain = EditionManager.getInstance().current().isChain();
        if (isChain) {
            Corporation corporation = CorporationService.getCorporation();
            DocumentSettings documentSettings = corporation.getDocumentSettings();
            if (documentSettings == null) {
                documentSettings = new DocumentSettings();
            }
            return documentSettings.getDefaultDocumentTimes().get(documentType);
        } else {
            return CafeSetup.getCafe().getDocSettings().getDefaultDocumentTimes().get(documentType);
        }
    }

    @Op
    @NotNull
    public static DocumentValidationResult validateAutomaticNotProcessedDocumentsAbsence(
            @Arg("dateFrom") Date dateFrom) {
        // Must run only on a non-chain server; it validates the department of this RMS.
        if (ServerInstance.isChain()) {
            throw Exceptions.illegalState("Method validateAutomaticNotProcessedDocumentsAbsence must not be called from Chain.");
        }
        final DepartmentEntity department = RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment();

        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        // The validator collects errors into validationInfo instead of throwing; only the error
        // flag and messages are turned into the result.
        final DocumentsValidator validator = new DocumentsValidator(department, RestoServiceLocator.get(DocumentsDao.class), false);
        validator.validateNotProcessedAutomaticDocuments(validationInfo, dateFrom);

        return validationInfo.isError() ? new DocumentValidationResult(null, validationInfo.getErrors()) : new DocumentValidationResult(null, true);
    }

    @NotNull
    public static Collection<AbstractDocument<?>> getDocumentsWithProduct(@Arg("docType") @NotNull DocumentType docType,
                                                                          @Arg("product") @NotNull Product product,
                                                                          @Arg("dateFrom") @NotNull Date dateFrom,@Arg("dateTo") @NotNull Date dateTo) {
        // Documents are loaded by business-day criteria and copied into a list before the
        // in-memory filtering.
        List<AbstractDocument<?>> documents = new ArrayList<>(RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(docType.getDocumentClass(), DateUtils.getBizDaysCriteria(dateFrom, dateTo)));
        List<AbstractDocument<?>> result = Lists.newArrayList();
        for(AbstractDocument<?> document: documents){
            if(document instanceof IncomingInvoice){
                IncomingInvoice invoice = (IncomingInvoice) document;
                // Incoming invoices with an incoming date are additionally kept only when that
                // date is within dateFrom to dateTo, both ends included; invoices without one
                // pass.
                if(invoice.getIncomingDate()!=null){
                    if(invoice.getIncomingDate().before(dateFrom)||invoice.getIncomingDate().after(dateTo)){
                        continue;
                    }
                }
            }

            for(DocumentItem item: document.getItems()){
                // A document is added once, at its first product item equal to the product, and
                // the rest of its items are skipped.
                if(item instanceof ProductDocumentItem && ((ProductDocumentItem) item).getProduct().equals(product)){
                    result.add(document);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Получение адреса доставки, привязанной к расходной накладной
     * @param ids - если не задан, то фильтр по идентификаторам документов не применяется
     */
    @Op(waitFlush = false)
    @UsesDB(requiresSync = false)
    public static Map<Guid, String> getDeliveryAddresses(
            @Arg("outgoingInvoices") @Nullable Collection<Guid> ids
    ) {
        // Builds a map from delivery order id to outgoing invoice id, then looks deliveries up by
        // those order ids and maps each invoice id to its address.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Map<Guid, Guid> invoiceIdByOrderIdMap = new HashMap<>();
        // With ids, only loaded outgoing invoices linked to a delivery order count; without ids,
        // all outgoing invoices of the current period are read inside a transaction.
        if(ids != null) {
            getDocumentsByIds(ids).stream()
                    .filter(document -> document instanceof OutgoingInvoice)
                    .map(document -> (OutgoingInvoice) document)
                    .filter(d -> d.getDeliveryOrderId() != null)
                    .forEach(d -> invoiceIdByOrderIdMap.put(d.getDeliveryOrderId(), d.getId()));
        } else {
            em.runTransacted(() -> {
                Collection<? extends OutgoingInvoice> documents = RestoServiceLocator.get(LoadedDocuments.class).getDocumentsReadOnly(OutgoingInvoice.class, em.getCurrentPeriod(true));
                documents.stream()
                        .filter(d -> d.getDeliveryOrderId() != null)
                        .forEach(d -> invoiceIdByOrderIdMap.put(d.getDeliveryOrderId(), d.getId()));
            });
        }
        final DeliveryDao deliveryDao = RestoServiceLocator.get(DeliveryDao.class);
        final Collection<Delivery> deliveries = deliveryDao.getByOrderIds(invoiceIdByOrderIdMap.keySet());

        final Map<Guid, String> result = new HashMap<>();
        if(deliveries != null) {
            deliveries.forEach(delivery -> {
                // A delivery without an address maps to an empty string rather than being left
                // out.
                final String deliveryAddress = delivery.getAddress() != null ? delivery.getAddress().asString() : "";
                final Guid invoiceId = invoiceIdByOrderIdMap.get(delivery.getOrderId());
                result.put(invoiceId, deliveryAddress);
            });
        }
        return result;
    }
}
