/*
 * Turns processed production orders into linked outgoing invoices or internal transfers, builds
 * unsaved production documents from consolidated orders, expands assembly charts into station
 * charts, and lists the ingredients an order needs together with the stock left in a store. Order
 * shipping runs in this sequence: load the orders, let createLinkedDocuments pick the document
 * kind and build one unsaved document per executor store, stamp it through ensureEventsForNewDoc,
 * then save it and attach it in setLinkedDocumentsToProductionOrderDocument. Station charts are
 * built recursively. createStationChartExtended calls createStationChartItemExtended, which calls
 * createSubStationChartExtended for every PREPARED ingredient, and getRealAmountForValue scales
 * the amounts at each level. The goods list first expands orders through
 * getIngredientsForProduction and then adds a remainder from TransactionsDao for each product.
 */
package resto.chain.production;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentEvents;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.DocumentHelper;
import resto.back.store.InternalTransfer;
import resto.back.store.InternalTransferItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductType;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.back.store.StationChartExtended;
import resto.back.store.StationChartItemExtended;
import resto.back.store.Store;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.front.CafeSetup;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.collect.AmountMap;

/**
 * The class keeps no fields and has only static methods, so each call gets its DAOs, properties
 * and tables through RestoServiceLocator and shares no state with other calls.
 */
@RemoteService(name = "production")
public class ProductionService {

    /**
     * Loads read-only orders whose business-day range is the single given date. It keeps only
     * non-null PROCESSED orders whose departmentTo and blank id match. Objects.equals is used, so
     * a null departmentTo or blankId matches only orders where that field is also null. Guava's
     * Collections2.filter returns a filtered view over the loaded collection rather than a new
     * list.
     */
    public static Collection<ProductionOrderDocument> getProductionOrders(Date date, DepartmentEntity departmentTo, Guid blankId) {
        final Collection<ProductionOrderDocument> productionOrders = RestoServiceLocator.get(DocumentsDao.class)
                .getDocumentsReadOnly(ProductionOrderDocument.class, DateUtils.getBizDaysCriteria(date, date));
        return Collections2.filter(productionOrders, doc -> {
            boolean filterResult = doc != null && doc.getStatus() == DocumentStatus.PROCESSED
                    && Objects.equals(doc.getDepartmentTo(), departmentTo)
                    && Objects.equals(doc.getOrderBlankId(), blankId);

            return filterResult;
        });
    }

    /**
     * For each matching order this rebuilds the linked documents from scratch. The new documents
     * are built from the original order, and then the order's clone is emptied of its old links,
     * given the new ones and saved. The date is checked against the closed period before any
     * document is built, so a closed date fails before anything is written.
     */
    @Op
    public static void shipProduction(@Arg("date") Date date,
                                      @Arg("departmentTo") DepartmentEntity departmentTo,
                                      @Arg("orderBlankId") Guid orderBlankId) {
        // проверяем, что дата, для которой происходит поставка, разрешена (т.е. находится после закрытого периода)
        RestoServiceLocator.get(EntityManager.class).assertDateInPeriod(date);
        final Collection<ProductionOrderDocument> productionOrderDocuments =
                getProductionOrders(date, departmentTo, orderBlankId);
        for (ProductionOrderDocument document : productionOrderDocuments) {
            if (document.getStatus() != DocumentStatus.PROCESSED) {
                throw Exceptions.illegalState("document %s must be is processed state", document);
            }

            // создаем и сохраняем родственные документы
            final LocalDate dayIncoming = DateUtils.toLocalDate(date);
            // The day comes from the requested date and the time of day comes from the operation
            // date. For example, day D with an operation time of 14:30 gives D at 14:30, and this
            // value is passed on to DocumentService.getDocumentProcessingDate.
            final LocalDateTime currDateTimeIncoming = LocalDateTime.of(dayIncoming,
                        DateUtils.toLocalTime(TerminalSessionImpl.getOpDate()));
            // The returned documents are not saved yet. They are saved one by one inside
            // setLinkedDocumentsToProductionOrderDocument.
            final List<ProductionOrderLinkedDocument> linkedDocuments = createLinkedDocuments(document, dayIncoming,
                    currDateTimeIncoming);

            // клонируем документ, удаляем у клона дочерние документы, заменяем их новыми
            // и сохраняем клон с прежним статусом
            final ProductionOrderDocument copy = XMLConverter.INSTANCE.deepClone(document, false);
            copy.deleteLinkedDocuments();
            setLinkedDocumentsToProductionOrderDocument(linkedDocuments, copy);
            // The status is taken from the original, which is PROCESSED at this point, so the
            // saved clone keeps the status the order already had.
            copy.saveWithStatus(document.getStatus());
        }
    }

    /**
     * Saves every linked document, sorts them into transfers and invoices, and then replaces both
     * lists on the order inside an updating()/update() pair. The order document itself is not
     * saved here; shipProduction saves it afterwards. An empty input leaves the order with two
     * empty lists.
     */
    private static void setLinkedDocumentsToProductionOrderDocument(Collection<ProductionOrderLinkedDocument> linkedDocuments,
                                                                    ProductionOrderDocument productionOrderDocument) {
        Collection<InternalTransfer> linkedInternalTransfers = new ArrayList<>();
        Collection<OutgoingInvoice> linkedOutgoingInvoices = new ArrayList<>();
        for (ProductionOrderLinkedDocument linkedDocument : linkedDocuments) {
            // The save comes before the type check. If a linked document has an unexpected type,
            // the documents before it in the list are already saved when the exception is thrown.
            linkedDocument.save();
            if (linkedDocument instanceof InternalTransfer) {
                linkedInternalTransfers.add((InternalTransfer) linkedDocument);
            } else if (linkedDocument instanceof OutgoingInvoice) {
                linkedOutgoingInvoices.add((OutgoingInvoice) linkedDocument);
            } else {
                throw RestoException.format("unexpected ProductionOrderLinkedDocument implementation");
            }
        }
        // Both setters are called between updating() and update(), so the two lists are changed
        // together in one update.
        productionOrderDocument.updating();
        productionOrderDocument.setLinkedInternalTransfers(linkedInternalTransfers);
        productionOrderDocument.setLinkedOutgoingInvoices(linkedOutgoingInvoices);
        productionOrderDocument.update();
    }

    /**
     * Gathers the linked documents of several orders into one flat list, in the order the ids were
     * given. The first id with no order stops the whole call with an exception, and an id given
     * twice adds its documents twice.
     */
    @Op
    @UsesDB
    public static List<AbstractDocument<?>> getLinkedDocumentsByProductionOrders(@Arg("documentIds") List<Guid> documentIds) {
        List<AbstractDocument<?>> documents = new ArrayList<>();
        for (Guid documentId: documentIds) {
            ProductionOrderDocument document = RestoServiceLocator.get(DocumentsDao.class)
                    .getDocument(ProductionOrderDocument.class, documentId);
            if (document == null) {
                throw RestoException.format("Couldn't find document with id %s", documentId);
            }
            Collection<AbstractDocument<?>> linkedDocuments = document.getLinkedDocuments(false)
                    .stream()
                    .map(linkedDocument -> (AbstractDocument<?>) linkedDocument)
                    .collect(Collectors.toList());
            documents.addAll(linkedDocuments);
        }

        return documents;
    }

    /**
     * Builds and attaches fresh linked documents for a single order, changes that order in place
     * (shipProduction changes a clone instead), and returns the new documents to the caller. The
     * order must exist and be PROCESSED. The current node must also not be the order's
     * departmentFrom, because the ordering department cannot ship its own order.
     */
    @Op
    public static List<AbstractDocument<?>> createDocumentsByProductionOrder(@Arg("documentId") Guid documentId) {
        ProductionOrderDocument document = RestoServiceLocator.get(DocumentsDao.class)
                .getDocument(ProductionOrderDocument.class, documentId);
        if (document == null) {
            throw RestoException.format("Couldn't find document with id %s", documentId);
        }
        if (document.getStatus() != DocumentStatus.PROCESSED) {
            throw DisplayableException.error(RestoServerErrors.Production_order_document_must_be_processed_for_uploading);
        }
        DepartmentEntity departmentFrom = document.getDepartmentFrom();
        DepartmentEntity currentDepartment = ServerInstance.getCurrent().getCurrentNode().getSingleDepartmentOrNull();
        // When the current node has no single department, currentDepartment is null. equals(null)
        // is false, so the check passes, and a null departmentFrom also passes.
        if (departmentFrom != null && departmentFrom.equals(currentDepartment)) {
            throw DisplayableException.error(RestoServerErrors.Production_order_document_can_not_ship_from_customer);
        }

        List<AbstractDocument<?>> documents = new ArrayList<>();
        // создаем расходные накладные или внутренние перемещения
        final LocalDate dayIncoming = document.getBizDay();
        final LocalDateTime currDateTimeIncoming = LocalDateTime.of(dayIncoming,
                DateUtils.toLocalTime(TerminalSessionImpl.getOpDate()));
        final List<ProductionOrderLinkedDocument> linkedDocuments = createLinkedDocuments(document, dayIncoming,
                currDateTimeIncoming);
        // Old links are removed before new ones are attached, so calling this again replaces the
        // earlier set of documents instead of adding to it.
        document.deleteLinkedDocuments();
        setLinkedDocumentsToProductionOrderDocument(linkedDocuments, document);
        for (ProductionOrderLinkedDocument linkedDocument: linkedDocuments) {
            documents.add((AbstractDocument<?>) linkedDocument);
        }

        return documents;
    }

    /**
     * Checks the order's customer side and then chooses between internal transfers and outgoing
     * invoices. It also takes the processing date that DocumentService gives for the chosen
     * document type. The result has one document per executor store, none of them saved.
     */
    private static List<ProductionOrderLinkedDocument> createLinkedDocuments(ProductionOrderDocument productionOrderDocument,
                                                                             LocalDate day,
                                                                             LocalDateTime dateTime) {

        final boolean accountingInChainOnly = RestoServiceLocator.get(RestoProperties.class).isAccountingOnlyInChain();
        final boolean forceCreateInvoicesForDifferentJurpersons =
                RestoServiceLocator.get(RestoProperties.class).isForceCreateInvoiceForDifferentJurpersons();

        // departmentTo may be null only when the order is isSupplierTo. Every other order must
        // name a receiving department.
        if (!productionOrderDocument.isSupplierTo()) {
            Objects.requireNonNull(productionOrderDocument.getDepartmentTo(),
                    String.format("departmentTo must be not null in %s", productionOrderDocument));
        }

        // The order needs a customer, either a store or a supplier. A supplier counts only when
        // the order is not isSupplierTo.
        if (productionOrderDocument.getStoreFrom() == null &&
                (productionOrderDocument.getSupplier() == null || productionOrderDocument.isSupplierTo())) {
            throw RestoException.format("Neither the ordering store nor the ordering supplier is set in " +
                            "production order document: %s", productionOrderDocument);
        }

        // Transfers are chosen only when storeFrom is set and one of these holds: chain-only
        // accounting without forced invoices, chain-only accounting where departmentTo and the
        // store's department share a jur person, or the store belongs to departmentTo itself.
        // Example: chain-only accounting with forced invoices, different jur persons and different
        // departments gives invoices. No chain-only accounting but the same department gives
        // transfers. The jur-person comparison runs only when the first condition failed while
        // accountingInChainOnly is true.
        if (productionOrderDocument.getStoreFrom() != null
                && ((accountingInChainOnly && !forceCreateInvoicesForDifferentJurpersons) ||
                (accountingInChainOnly && Objects.equals(productionOrderDocument.getDepartmentTo().getJurPerson(),
                        productionOrderDocument.getStoreFrom().getDepartment().getJurPerson())) ||
                Objects.equals(productionOrderDocument.getDepartmentTo(), productionOrderDocument.getStoreFrom().getDepartment()))) {
            return createInternalTransfers(productionOrderDocument,
                    DocumentService.getDocumentProcessingDate(DocumentType.INTERNAL_TRANSFER, day, dateTime));
        } else {
            return createOutgoingInvoices(productionOrderDocument,
                    DocumentService.getDocumentProcessingDate(DocumentType.OUTGOING_INVOICE, day, dateTime));
        }
    }

    /**
     * Creates one outgoing invoice per executor store, holding that store's items at zero price,
     * with VAT recomputed afterwards. Both the customer store (when there is one) and every
     * executor store must be usable for internal transfers, or a displayable error stops the call
     * before the first invoice is built.
     */
    private static List<ProductionOrderLinkedDocument> createOutgoingInvoices(ProductionOrderDocument productionOrderDocument,
                                                                              LocalDateTime creationDateTime) {
        final Date creationDate = DateUtils.toDate(creationDateTime);
        List<ProductionOrderLinkedDocument> result = new ArrayList<>();
        final Store customerStore = productionOrderDocument.getStoreFrom();
        if (customerStore != null) {
            checkStoreForInternalTransfers(customerStore);
        }

        // Without a customer store, the order's supplier is the counterparty. With a store, its
        // representative supplier is used. Either one can be null, and then the due date is left
        // unset.
        final User customerSupplier = customerStore == null ?
                productionOrderDocument.getSupplier() : customerStore.getRepresentativeSupplier();

        // Получим новый номер документа
        DocumentNumberManager documentNumberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        for (Store executionStore : productionOrderDocument.getExecutorStores()) {
            checkStoreForInternalTransfers(executionStore);

            OutgoingInvoice outgoingInvoice = new OutgoingInvoice(creationDate, "",
                    customerSupplier,
                    CafeSetup.getCafe().getDefaultInvoiceAccountTo(),
                    CafeSetup.getCafe().getDefaultInvoiceRevenueAccount(),
                    executionStore);
            // A number is drawn from DocumentNumberManager for every invoice before it is saved,
            // so each invoice in the batch gets its own number.
            outgoingInvoice.setDocumentNumber(documentNumberManager.generateNewAndIncrement(outgoingInvoice));
            outgoingInvoice.setComment(getCommentForLinkedDocument(productionOrderDocument));
            if (customerSupplier != null) {
                outgoingInvoice.setDueDate(DocumentHelper.getPaymentDate(creationDate, customerSupplier));
            }

            for (ProductionOrderItem item : productionOrderDocument.getItemsByExecutionStore(executionStore)) {
                final OutgoingInvoiceItem invoiceItem = outgoingInvoice
                        .addItem(item.getProduct(), executionStore, item.getAmount(), BigDecimal.ZERO);
                invoiceItem.setComment(item.getComment());
                invoiceItem.setContainerId(item.getContainerId());
                // Расчет сумм идет в свойствах, завязанных на процентах НДС:
                if (item.getProduct().getTaxCategory() != null) {
                    invoiceItem.setNdsPercent(item.getProduct().getTaxCategory().getVatPercent());
                }
                // This must run after the VAT percent is set, so the recomputed price without VAT
                // uses the product's tax category. When there is no category, the item's existing
                // VAT percent is used.
                invoiceItem.recomputeAndUpdatePriceWithoutNds();
            }

            // Creation events are fired here, before the documents are saved by the caller.
            ensureEventsForNewDoc(outgoingInvoice);
            result.add(outgoingInvoice);
        }

        return result;
    }

    /**
     * Creates one internal transfer per executor store, moving that store's items to the customer
     * store. createLinkedDocuments takes this path only when storeFrom is set, so customerStore is
     * non-null here. Each transfer gets its own number, the order-based comment and the container
     * id of every item.
     */
    private static List<ProductionOrderLinkedDocument> createInternalTransfers(ProductionOrderDocument productionOrderDocument, LocalDateTime creationDate) {
        List<ProductionOrderLinkedDocument> result = new ArrayList<>();
        DocumentNumberManager documentNumberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        final Store customerStore = productionOrderDocument.getStoreFrom();

        for (Store executionStore : productionOrderDocument.getExecutorStores()) {
            InternalTransfer internalTransfer = new InternalTransfer(DateUtils.toDate(creationDate), "",
                    executionStore, customerStore);
            internalTransfer.setDocumentNumber(documentNumberManager.generateNewAndIncrement(internalTransfer));
            internalTransfer.setComment(getCommentForLinkedDocument(productionOrderDocument));
            for (ProductionOrderItem item : productionOrderDocument.getItemsByExecutionStore(executionStore)) {
                InternalTransferItem internalTransferItem = internalTransfer.addItem(item.getProduct(), item.getAmount());
                internalTransferItem.setContainerId(item.getContainerId());
            }

            ensureEventsForNewDoc(internalTransfer);
            result.add(internalTransfer);
        }

        return result;
    }

    /**
     * The comment quotes the order's document number, which links the created document back to its
     * order.
     */
    private static String getCommentForLinkedDocument(ProductionOrderDocument productionOrderDocument) {
        return LocalizationUtil.getMessage(RestoServerErrors.ProductionOrderDocument_created_based_on_order,
                productionOrderDocument.getDocumentNumber());
    }

    /**
     * Throws a displayable error that names the store when the store is not marked for internal
     * transfers.
     */
    private static void checkStoreForInternalTransfers(Store store) {
        if (!store.isUsedForInternalTransfers()) {
            throw DisplayableException.error(RestoServerErrors.InternalTransfer_store_is_not_applicable, store.getName());
        }
    }

    /**
     * The order of steps matters. Modified info first takes the creation date and user that the
     * document already holds. Creation info is then overwritten with the current operation date
     * and the session user. The created event fires last, so listeners see the final values.
     */
    private static void ensureEventsForNewDoc(AbstractDocument<?> document) {
        document.setModifiedInfo(new OperationInfo(
                document.getDateCreated(),
                document.getUserCreated()));

        document.setCreatedInfo(new OperationInfo(
                TerminalSessionImpl.getOpDate(),
                TerminalSessionImpl.getUserSafe()));
        DocumentEvents.fireDocumentCreated(document);
    }

    /**
     * Sums consolidated orders into one unsaved, editable production document per store, with the
     * same store on both sides. Only DISH and PREPARED products with a storeTo are used, and all
     * other orders are ignored. Orders with the same store, product and container add up. For
     * example, 3 and 2 of one product and container in one store give a single item of 5.
     */
    @Op
    @UsesDB
    public static List<ProductionDocument> createProductionDocumentByList(@Arg("consolidatedOrderlist") List<ConsolidatedOrder> consolidatedOrderlist) {

        Map<Store,AmountMap<ProductContainerKey,BigDecimal>> orderStoreToMap = new HashMap<Store, AmountMap<ProductContainerKey, BigDecimal>>();
        // Создадим мап вида <склад, <продукт с контейнером, количество>>, потом создадим документы для каждого склада
        for (ConsolidatedOrder order : consolidatedOrderlist) {
            if (order.getProduct() != null && (order.getProduct().getType() == ProductType.DISH || order.getProduct().getType() == ProductType.PREPARED)) {
                if (order.getStoreTo() != null) {
                    if (!orderStoreToMap.containsKey(order.getStoreTo())) {
                        AmountMap<ProductContainerKey, BigDecimal> orderMap = AmountMap.newInstance();
                        orderStoreToMap.put(order.getStoreTo(), orderMap);
                    }
                    orderStoreToMap.get(order.getStoreTo()).add(new ProductContainerKey(order.getProduct(), order.getContainerId()), order.getAmount());
                }
            }
        }
        // Создадим заказы для каждого склада
        // Сортировка для одинакового порядка документов создания документа производства
        // Сначала создадим соответствующий Map-у TreeMap
        Map<Store,TreeMap<ProductContainerKey, BigDecimal>> orderStoreToTree = new HashMap<Store,TreeMap<ProductContainerKey, BigDecimal>>();
        for (Map.Entry<Store, AmountMap<ProductContainerKey,BigDecimal>> storeAmountMapEntry : orderStoreToMap.entrySet()) {
            // The TreeMap needs ProductContainerKey to be comparable. It fixes the order of items
            // within each document; the order of the documents follows the HashMap iteration.
            TreeMap<ProductContainerKey, BigDecimal>  treeMap = new TreeMap<ProductContainerKey, BigDecimal> ();
            treeMap.putAll(storeAmountMapEntry.getValue().getAmounts());
            orderStoreToTree.put(storeAmountMapEntry.getKey(),treeMap);
        }
        // А далее создадим объекты
        List<ProductionDocument> documentList = new ArrayList <ProductionDocument> ();
        // The numbers of all store documents are drawn in one batch in the executor, so each
        // document gets a number of its own.
        Iterator<String> numbers = RestoServiceLocator.get(RestoExecutor.class).execNow(() ->
                DocumentService.getNextDocumentNumbers(DocumentType.PRODUCTION_DOCUMENT, orderStoreToTree.size())).iterator();
        for (Map.Entry<Store, TreeMap<ProductContainerKey, BigDecimal>> storeTreeMapEntry : orderStoreToTree.entrySet()) {
            // The date is the current time.
            ProductionDocument document = new ProductionDocument(Calendar.getInstance().getTime(),
                    numbers.next(),
                    storeTreeMapEntry.getKey(),
                    storeTreeMapEntry.getKey());
            // Теперь поочередно сформируем позиции документа
            for (Map.Entry<ProductContainerKey,BigDecimal> treeMapEntry : storeTreeMapEntry.getValue().entrySet()) {
                // Every item uses the default product size and amount factor, so any size
                // information from the orders is not carried over.
                ProductionDocumentItem item = document.addItem(treeMapEntry.getKey().getProduct(), ProductSizeConstants.DEFAULT_PRODUCT_SIZE,ProductSizeConstants.DEFAULT_AMOUNT_FACTOR,treeMapEntry.getValue());
                item.setContainerId(treeMapEntry.getKey().getContainerId());
            }
            document.setEditable(true);
            documentList.add(document);
        }
        return documentList;
    }

    /**
     * Builds one station chart per pair, in list order, and passes the date to chart lookup. A
     * product listed twice gets two separate charts.
     */
    @Op
    @UsesDB
    public static List<StationChartExtended> getStationCardList(@Arg("date") Date date, @Arg("orderMap") List<Pair<Product, BigDecimal>> orderMap) {

        List<StationChartExtended> result = new ArrayList<StationChartExtended>();
        for (Pair<Product, BigDecimal> productAmountPair : orderMap) {
            StationChartExtended chart = createStationChartExtended(productAmountPair.getFirst(), productAmountPair.getSecond(), date);
            result.add(chart);
        }
        return result;
    }

    @UsesDB
    @NotNull
    private static StationChartExtended createStationChartExtended(Product product, BigDecimal amount, Date date) {

        StationChartExtended chart = new StationChartExtended(product, amount, BigDecimal.ONE);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Добавим элементы техкарты
        final AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getByDate(product, date);
        if (assemblyChart != null) {

            // фильтруем множество кандидатов на допустимость с учетом шкалы из фильтрации от технологической карты
            Set<ProductSize> sizes;
            // Size filtering applies only when the product has an active scale and the chart's
            // strategy is SPECIFIC. Then the allowed sizes are all sizes on that scale minus the
            // product's disabled ones, and a null disabled list disables nothing.
            if (product.getProductScaleActive() != null && assemblyChart.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.SPECIFIC) {
                Collection<ProductSize> allSizesFromProduct = em.getAll(ProductSize.class);

                sizes = allSizesFromProduct.stream()
                        .filter(productSize -> productSize.getProductScale().equals(product.getProductScaleActive()))
                        .filter(productSize -> product.getDisabledProductSizes() == null || !product.getDisabledProductSizes().contains(productSize.getId()))
                        .collect(Collectors.toSet());

            } else {
                // This is a set holding only null, so in this case only chart items without a size
                // specification pass the check below.
                sizes = Sets.newHashSet((ProductSize) null);
            }

            // для продуктов с фильтрацией по шкале из технологической карты, приемлемы только только продукты,
            // подпадающие под шкалу из фильтрации

            for (AssemblyChartItem chartItem : assemblyChart.getItems()) {
                if (!sizes.contains(chartItem.getProductSizeSpecification())) {
                    continue;
                }

                // Top-level items start with a parent amount of ONE, which makes their per-unit
                // amounts relative to a single unit of the ordered product.
                StationChartItemExtended item = createStationChartItemExtended(
                        BigDecimal.ONE, chart, chartItem, date);
                if (item != null) {
                    chart.addItem(item);
                }
            }
        }

        return chart;
    }

    @NotNull
    private static BigDecimal getRealAmountForValue(BigDecimal parentAmountIn, BigDecimal amount, BigDecimal assembledAmount) {

        // Вот тут надо аккуратно с округлением будет
        return DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.divide(parentAmountIn.multiply(amount), assembledAmount);
    }

    @UsesDB
    @Nullable
    private static StationChartItemExtended createStationChartItemExtended(BigDecimal parentAmountIn, @NotNull StationChartExtended stationChart, @NotNull AssemblyChartItem chartItem, Date date) {
        // Посчитаем амаунты
        BigDecimal assembledAmount = chartItem.getChart().getAssembledAmount();


        StationChartExtended subChart = null;
        // Если продукт - полуфабрикат, то построим для него вложенную карту
        if (chartItem.getProduct().getType() == ProductType.PREPARED) {
            subChart = createSubStationChartExtended(chartItem.getProduct(), stationChart.getAmount(), getRealAmountForValue(parentAmountIn, chartItem.getAmountIn(), assembledAmount), date);
        }

        // Example: chart amount 10 and parent amount 1 give 10. An amountIn of 200 with assembled
        // 1000 then gives a per-unit value of 0.2 and a full value of 2.
        BigDecimal fullParentAmountIn = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.multiply(stationChart.getAmount(), parentAmountIn);
        StationChartItemExtended chartItemExtended
                = new StationChartItemExtended(
                    subChart,
                    chartItem.getProduct(),
                    getRealAmountForValue(parentAmountIn, chartItem.getAmountIn(),  assembledAmount),
                    getRealAmountForValue(parentAmountIn, chartItem.getAmountMiddle(),  assembledAmount),
                    getRealAmountForValue(parentAmountIn, chartItem.getAmountOut(),  assembledAmount),

                    getRealAmountForValue(fullParentAmountIn, chartItem.getAmountIn(),  assembledAmount),
                    getRealAmountForValue(fullParentAmountIn, chartItem.getAmountMiddle(),  assembledAmount),
                    getRealAmountForValue(fullParentAmountIn, chartItem.getAmountOut(),  assembledAmount),

                    chartItem.getSortWeight()
                );


        return chartItemExtended;
    }


    @UsesDB
    @NotNull
    private static StationChartExtended createSubStationChartExtended(Product product, BigDecimal amount, BigDecimal chartItemAmountIn, Date date) {

        final AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getByDate(product, date);
        BigDecimal koefOne = assemblyChart != null && assemblyChart.getAssembledAmount().compareTo(BigDecimal.ZERO) != 0
                ? BigDecimal.ONE.divide(assemblyChart.getAssembledAmount(), 4, RoundingMode.HALF_DOWN)
                : BigDecimal.ONE;

        StationChartExtended chart = new StationChartExtended(
                product,
                amount,
                koefOne);


        if (assemblyChart != null) {
            for (AssemblyChartItem chartSubItem : assemblyChart.getItems()) {
                StationChartItemExtended item = createStationChartItemExtended(chartItemAmountIn, chart, chartSubItem, date);
                if (item != null) {
                    chart.addItem(item);
                }
            }
        }

        return chart;
    }


    /**
     * Expands every product that has a prepared assembly chart, whatever its write-off strategy in
     * the store.
     */
    @Op
    @UsesDB
    public static List<GoodRecord> getGoodsList(@Arg("date") Date date, @Arg("orderMap") Map<Product, BigDecimal> orderMap, @Arg("store")Store store) {

        return getGoodsList(date, orderMap, store, false);

    }

    @Op
    @UsesDB
    public static List<GoodRecord> getGoodsListConsideringWriteoffStrategy(
            @Arg("date") Date date,
            @Arg("orderMap") Map<Product, BigDecimal> orderMap,
            @Arg("store") Store store
    ) {
        // Expands only products whose chart write-off strategy for this store is ASSEMBLE. Other
        // products are listed as themselves.
        return getGoodsList(date, orderMap, store, true);
    }


    /**
     * Lists the ingredients needed for the orders, numbered from 1 in the key order of the totals
     * map. Each ingredient carries its total amount and its remainder in the store at the given
     * date.
     */
    @UsesDB
    private static List<GoodRecord> getGoodsList(Date date, Map<Product, BigDecimal> orderMap, @NotNull Store store, boolean considerWriteOffStrategy) {
        // собираем ингредиенты, необходимые для производства
        AmountMap<Product, BigDecimal> totalMap = getIngredientsForProduction(date, orderMap, store, considerWriteOffStrategy);

        // теперь насчитаем остатки
        ArrayList<GoodRecord> result = new ArrayList<>();
        int number = 1;
        for (Product product : totalMap.getKeys()) {
            BigDecimal remainder = RestoServiceLocator.get(TransactionsDao.class).getTotalAmount(
                    date, store, product);

            GoodRecord record = new GoodRecord(
                    number,
                    product,
                    totalMap.getAmount(product),
                    remainder
            );

            result.add(record);
            number++;
        }

        return result;
    }

    /**
     * Adds up what the orders need. A product with no prepared chart for the date, or one skipped
     * by the write-off strategy check, is added as itself. Any other product adds its
     * store-specific ingredient map multiplied by the ordered amount. AmountMap sums keys that
     * repeat, so ingredients shared by several orders add up.
     */
    @UsesDB
    private static AmountMap<Product, BigDecimal> getIngredientsForProduction(
            Date date,
            Map<Product, BigDecimal> orderMap,
            Store store,
            boolean considerWriteOffStrategy
    ) {
        AmountMap<Product, BigDecimal> totalMap = AmountMap.newInstance();
        for (Map.Entry<Product, BigDecimal> entry : orderMap.entrySet()) {
            PreparedAssemblyChart chart = PreparedAssemblyChartTable.getInstance().getByDate(entry.getKey(), date);
            if (
                    chart == null ||
                            (considerWriteOffStrategy && chart.getWriteoffStrategyFor(store) != ProductWriteoffStrategy.ASSEMBLE)
            ) {
                totalMap.add(entry.getKey(), entry.getValue());
                continue;
            }

            // Example: an order of 2 with a map of flour 0.3 and egg 1 adds flour 0.6 and egg 2. A
            // second order that needs flour 0.4 raises the flour total to 1.0.
            totalMap.addAll(chart.getProductsMapFor(store).multiply(entry.getValue()));
        }

        return totalMap;
    }
}
