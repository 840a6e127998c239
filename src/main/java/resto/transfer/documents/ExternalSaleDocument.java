/*
 * Converts stored sales documents into ExternalSaleDocument export objects, one per accepted
 * document, each holding its accounts, cash session data and a list of export rows. getByFilter
 * queries sales documents by date, status and departments, sorts them and passes each to
 * tryCreateDocument, which builds the object through tryInitializeBy. That method reads the
 * document's accounting transactions, totals ingredient write-offs in calculateAmountsAndSums, and
 * splits modifier rows by the dishes they were sold with. The split uses ItemSaleEvent data
 * gathered in getSoldWithDishes and checked by excludeModifiersWithChangedAmountOrSum. Documents
 * with no transactions fall back to tryInitializeUnprocessed, and one ItemSaleEventsCache is
 * shared by all documents of a single getByFilter call.
 */
package resto.transfer.documents;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentDepartmentsCriterionProvider;
import resto.back.documents.DocumentStatus;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.AbstractOutgoingDocument;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.Store;
import resto.back.store.StoreService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.front.payment.PaymentSystem;
import resto.front.processing.DocumentHeader;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.SalesDocumentHeader;
import resto.transfer.MappingConst;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Export form of a sales document; rows built by tryInitializeBy go into the inherited items list,
 * and the four fields below stay null until it runs or when the data behind them is absent.
 */
@DataClass
public class ExternalSaleDocument extends ExternalDocument {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Export form of the document's revenue account, set only once the payment-system check in
     * tryInitializeBy has passed.
     */
    @DefaultNull
    private ExternalAccount revenueAccount;
    /**
     * Export form of the account the document's goods are written off to, taken from getAccountTo.
     */
    @DefaultNull
    private ExternalAccount writeoffAccount;
    /**
     * Taken from the CloseSessionEvent of the document's session; stays null when the document has
     * no session or that session has no close event.
     */
    @DefaultNull
    private Integer sessionNumber;
    /**
     * Cash register number from the same close event, null in the same cases as sessionNumber.
     */
    @DefaultNull
    private Integer cashRegNumber;

    /**
     * No-argument constructor for the persistence layer; every field of this class stays null.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalSaleDocument() {
    }

    /**
     * Always creates a document of type SALES_DOCUMENT; its content is filled later by
     * tryInitializeBy.
     */
    public ExternalSaleDocument(@NotNull Header header) {
        super(ExternalDocumentType.SALES_DOCUMENT, header);
    }

    /**
     * Returns export objects in DOCUMENT_COMPARATOR order and skips documents that
     * tryCreateDocument refuses. An empty department filter yields an empty list without querying,
     * while a null one means no department restriction.
     */
    @NotNull
    public static List<ExternalSaleDocument> getByFilter(@NotNull DocumentExportFilter filter) {
        List<ExternalSaleDocument> result = Lists.newArrayList();
        TypedCriteria<SalesDocument> criteria = TypedCriteria.forClass(SalesDocument.class)
                .add(filter.getDateCriterion(SalesDocument.DATE_INCOMING));
        // With unprocessed documents included, NEW documents are exported too, and the Header
        // below marks them as not processed.
        if (filter.isIncludeUnprocessed()) {
            criteria.add(SalesDocument.STATUS.isIn(DocumentStatus.NEW, DocumentStatus.PROCESSED));
        } else {
            criteria.add(SalesDocument.STATUS.isEqualTo(DocumentStatus.PROCESSED));
        }
        Set<Store> storesFilter = filter.getStoresFilter();
        Set<DepartmentEntity> departmentsFilter = filter.getDepartmentsFilterIncludingStores();
        // The department criterion narrows the query in the database; when the provider returns
        // null the query is not narrowed and only the in-memory check in the loop filters.
        if (departmentsFilter != null) {
            Criterion storesCriteria = RestoServiceLocator.get(DocumentDepartmentsCriterionProvider.class)
                    .getDepartmentsCriterion(SalesDocument.class, departmentsFilter);
            if(storesCriteria != null) {
                criteria.add(storesCriteria);
            }
        }
        // An empty set would match nothing, so the query is skipped; the provider above has still
        // been called for it.
        if (departmentsFilter != null && departmentsFilter.isEmpty()) {
            return Lists.newArrayList();
        }

        List<SalesDocument> documents = criteria.list();
        // Sorting by date and then session puts documents of one session and date next to each
        // other, so the shared cache, which getSoldWithDishes reloads only when it is not actual
        // for the current session, is refilled fewer times.
        documents.sort(DOCUMENT_COMPARATOR);
        // Shared by every document in this call and passed down to getSoldWithDishes.
        ItemSaleEventsCache iseCache = new ItemSaleEventsCache();
        for (SalesDocument salesDocument : documents) {
            // A document is dropped when any of its departments lies outside the filter, or, when
            // a store filter is set, when none of its stores is in it; the store filter is checked
            // only while a department filter exists.
            if (departmentsFilter != null &&
                    (!departmentsFilter.containsAll(salesDocument.getDepartments()) ||
                            storesFilter != null && salesDocument.getAllStores().stream().noneMatch(storesFilter::contains))) {
                continue;
            }
            // The processed flag is true only for PROCESSED status, so NEW documents admitted by
            // the status criterion are marked unprocessed.
            Header header = new Header(
                    salesDocument.getDateIncoming(),
                    salesDocument.getDocumentNumber(),
                    false,
                    salesDocument.getStatus() == DocumentStatus.PROCESSED,
                    salesDocument.getId(),
                    salesDocument.getConception(),
                    salesDocument.getComment()
            );
            // Null means the document is not exported, for example because its revenue went to a
            // payment system account.
            ExternalSaleDocument externalSaleDocument = tryCreateDocument(header, salesDocument, iseCache);
            if (externalSaleDocument != null) {
                result.add(externalSaleDocument);
            }
        }
        return result;
    }

    /**
     * Fills accounts, session data and rows from the document and returns false only when its
     * revenue account belongs to a payment system. Rows come from the document's transactions: one
     * or more revenue rows per item, then one self-writeoff row per ingredient, dish and store.
     * Without any transactions it delegates to tryInitializeUnprocessed.
     */
    private boolean tryInitializeBy(@NotNull SalesDocument document, @Nullable ItemSaleEventsCache iseCache) {
        // The default revenue account is never compared with payment system accounts; only a
        // non-default revenue account can exclude the document.
        if (!document.getRevenueAccount().equals(AbstractOutgoingDocument.getDefaultRevenueAccount())) {
            for (PaymentSystem ps : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PaymentSystem.class)) {
                if (document.getRevenueAccount().equals(ps.getAccount())) {
                    //Выручка учтена на счёт платёжной системы - документ не выгружаем
                    return false;
                }
            }
        }
        revenueAccount = ExternalAccount.toExternal(document.getRevenueAccount());
        writeoffAccount = ExternalAccount.toExternal(document.getAccountTo());

        // Stays empty unless the session's close event is found, and while empty no item is split
        // by dish.
        ModifierSalesData modifierSalesData = new ModifierSalesData();

        Guid sessionId = document.getSessionId();
        if (sessionId != null) {
            CloseSessionEvent event = TypedCriteria.forClass(CloseSessionEvent.class)
                    .add(CloseSessionEvent.SESSION_ID.isEqualTo(sessionId)).uniqueResult();
            if (event != null) {
                sessionNumber = event.getSessionNumber();
                cashRegNumber = event.getCashRegNumber();
                modifierSalesData = getSoldWithDishes(document, iseCache);
            }
        }

        List<SalesDocumentItem> documentItems = document.getItems();
        // A document without items is still exported, with accounts and session data but no rows.
        if (documentItems.isEmpty()) {
            return true;
        }

        // Keyed by item id so that each transaction group can find its item through the id on its
        // SALES_REVENUE transaction.
        Map<Guid, SalesDocumentItem> documentItemsGrouped = Maps.newHashMap();
        Set<Product> products = new HashSet<>();
        for (SalesDocumentItem item : documentItems) {
            documentItemsGrouped.put(item.getId(), item);
            products.add(item.getProduct());
        }

        //Списание ингредиентов и самой позиции с разбивкой по ингредиентам
        AmountMap<WriteoffProductInfo, BigDecimal> writeoffAmount = AmountMap.empty();
        //Себестоимость для транзакций позиция-ингредиент списания
        AmountMap<WriteoffProductInfo, BigDecimal> writeoffSum = AmountMap.empty();

        Map<Guid, List<TransactionInfo>> allItemsTransactions = TransactionInfo.getDocumentTransactionsGrouped(document.getId());
        if (allItemsTransactions.isEmpty()) {
            //Транзакций нет - выгружаем позиции с оценочной себестоимостью
            return tryInitializeUnprocessed(document);
        }

        // Must run before the loop below: it fills writeoffAmount and writeoffSum, which become
        // self-writeoff rows only after all revenue rows are added.
        calculateAmountsAndSums(documentItemsGrouped, writeoffAmount, writeoffSum, allItemsTransactions, TransactionType.SALES_REVENUE);

        // Modifiers whose document item was changed after the sale lose their dish split here, so
        // the loop exports them as one plain row.
        excludeModifiersWithChangedAmountOrSum(modifierSalesData, documentItems);

        for (List<TransactionInfo> itemTransactions : allItemsTransactions.values()) {
            // Null when the group has no SALES_REVENUE transaction; the HashMap lookup then
            // returns null and the group is skipped.
            Guid itemId = findDocumentItemId(TransactionType.SALES_REVENUE, itemTransactions);
            SalesDocumentItem documentItem = documentItemsGrouped.get(itemId);
            if (documentItem == null) {
                //В чеке может быть несколько позиций с одинаковым Product. В таком случае транзакции попадают в одну группу.
                //Уже рассмотрено
                continue;
            }
            // Every row built from this item starts with the item's full cost;
            // correctSumsForSaleModifiers later redistributes it when the item is split.
            BigDecimal itemCost = getDocumentItemCost(itemTransactions, documentItem.getId());
            List<ExternalSaleDocumentItem> externalItems = Lists.newArrayList();

            // Stays zero for an item that is not split, which keeps the correction step at the end
            // of this loop from running for it.
            BigDecimal dishAmount = BigDecimal.ZERO;
            AmountMap<Product, BigDecimal> soldWithDish = modifierSalesData.soldWithDishes.get(ProductKey.of(documentItem));
            if (soldWithDish == null) {
                ExternalSaleDocumentItem externalItem = ExternalSaleDocumentItem.toExternal(documentItem);
                externalItem.setFullCostPrices(itemCost);
                items.add(externalItem);
                externalItems.add(externalItem);
            } else {
                // Split path: one row per dish the modifier was sold with, each carrying the
                // amount totalled for that dish, plus a row for the amount sold on its own.
                dishAmount = documentItem.getAmount();
                for (Map.Entry<Product, BigDecimal> key : soldWithDish.getAmounts().entrySet()) {
                    ExternalSaleDocumentItem externalItem = ExternalSaleDocumentItem.toExternal(documentItem);
                    externalItem.setFullCostPrices(itemCost);
                    externalItem.setSoldWithDish(ExternalProductItem.toExternal(key.getKey()));
                    externalItem.setAmount(key.getValue());
                    externalItems.add(externalItem);
                    items.add(externalItem);
                }

                // Totalled from events without a soldWithDish; a null or non-positive total adds
                // no row.
                BigDecimal separatelySoldModifierAmount = modifierSalesData.soldSeparateAmount
                        .getAmount(ProductKey.of(documentItem));
                if (DecimalUtils.isNotNullAndPositive(separatelySoldModifierAmount)) {
                    ExternalSaleDocumentItem externalItem = ExternalSaleDocumentItem.toExternal(documentItem);
                    externalItem.setFullCostPrices(itemCost);
                    externalItem.setAmount(separatelySoldModifierAmount);
                    items.add(externalItem);
                    externalItems.add(externalItem);
                }
                modifierSalesData.soldWithDishes.remove(ProductKey.of(documentItem));
            }

            //Обрабатываем списание ингредиентов
            for (TransactionInfo info : itemTransactions) {
                // All rows of this item are marked as ingredient write-offs as soon as one store
                // transaction moves a product other than the item's own; transactions that touch
                // no store are ignored.
                boolean isStoreTo = isStoreTransactionTo(info);
                boolean isStoreFrom = isStoreTransactionFrom(info);
                Product ingredient;
                if (isStoreFrom) {
                    ingredient = info.getProductFrom();
                } else if (isStoreTo) {
                    ingredient = info.getProductTo();
                } else {
                    continue;
                }
                if (!ingredient.equals(documentItem.getProduct())) {
                    for (ExternalSaleDocumentItem externalItem : externalItems) {
                        externalItem.setWriteoffType(MappingConst.SALE_DOCUMENT_WRITEOFF_INGREDIENTS.getId());
                    }
                }
            }
            // Only split items set a non-zero dishAmount and can produce more than one row;
            // dishAmount is also the divisor in the correction, so zero must be excluded.
            if (externalItems.size() > 1 && dishAmount != null && BigDecimal.ZERO.compareTo(dishAmount) != 0) {
                correctSumsForSaleModifiers(externalItems, dishAmount);
            }
        }
        // One self-writeoff row per ingredient, dish and store key; store outflows were added as
        // negative values, so abs gives the exported amount and cost.
        for (Map.Entry<WriteoffProductInfo, BigDecimal> ingredient : writeoffAmount.getAmounts().entrySet()) {
            ExternalSaleDocumentItem externalItem = new ExternalSaleDocumentItem();
            externalItem.initWriteoff(ingredient.getKey().getWriteoffIngredient(), ingredient.getValue().abs());
            externalItem.setStore(ingredient.getKey().getStore());
            externalItem.setWriteoffType(MappingConst.SALE_DOCUMENT_WRITEOFF_SELF.getId());
            externalItem.setTargetDish(ingredient.getKey().getExternalTarget());
            externalItem.setFullCostPrices(writeoffSum.getAmount(ingredient.getKey()).abs());
            items.add(externalItem);
        }
        return true;
    }

    /**
     * Списание товара может быть с группировкой (когда продано в модификаторе, можно перечислить не все выбранные
     * опции). При выбывании товаров показываем только те, по которым полное соответствие списания и выручки.
     * <p>Если изменены количество или сумма у отдельно (без блюда по которому отдается) проданного модификатора, то
     * расформировать его нельзя.
     */
    protected static void excludeModifiersWithChangedAmountOrSum(ModifierSalesData modifierSalesData,
            List<? extends ProductDocumentItem> documentItems) {
        // An entry is kept when no document item has its key. Otherwise the event totals, sold
        // alone plus sold with dishes, must equal the item's amount and, for a SalesDocumentItem,
        // its sum after discount, or the entry is removed. For example, events of 2 with a dish
        // and 1 alone total 3, so an item edited to 4 is no longer split.
        modifierSalesData.soldWithDishes.entrySet().removeIf(e -> {
            ProductKey modifierKey = e.getKey();

            // findAny takes an arbitrary item when several share the key.
            ProductDocumentItem modifierDocItem = documentItems.stream()
                    .filter(item -> modifierKey.equals(ProductKey.of(item)))
                    .findAny()
                    .orElse(null);

            if(modifierDocItem == null) {
                return false;
            }

            BigDecimal totalAmount = modifierSalesData.soldSeparateAmount
                    .getAmount(modifierKey).add(modifierSalesData.soldWithAmount.getAmount(modifierKey));

            BigDecimal totalSum = modifierSalesData.soldSeparateSum.getAmount(modifierKey)
                    .add(modifierSalesData.soldWithSum.getAmount(modifierKey));
            boolean amountOrSumChanged = !DecimalUtils
                    .areEqual(modifierDocItem.getAmount(), totalAmount) ||
                    (modifierDocItem instanceof SalesDocumentItem
                            && !DecimalUtils.areEqual(((SalesDocumentItem) modifierDocItem).getSumAfterDiscount(), totalSum));
            if (amountOrSumChanged) {
                LOG.info(String.format("Cannot ungroup modifier sales data for product key=%s " +
                                "as amount or sum were changed in store document item=%s after the product had been sold: " +
                                "real sales grouped (amount=%s, sum=%s), store document(amount=%s, sum=%s)",
                        modifierKey, modifierDocItem.getId(),
                        totalAmount, totalSum,
                        modifierDocItem.getAmount(),
                        modifierDocItem instanceof SalesDocumentItem
                                ? ((SalesDocumentItem) modifierDocItem).getSumAfterDiscount()
                                : null));
            }
            return amountOrSumChanged;
        });
    }

    /**
     * Accumulates into the two given maps, per ingredient, dish product and store, the signed
     * amount and cost of every store transaction in each item's group. Groups whose item id for
     * transactionType is not among the given items are skipped. Outflows from a store are negated,
     * so ingredient totals end up negative and inflows reduce them.
     */
    protected static void calculateAmountsAndSums(
            Map<Guid, ? extends ProductDocumentItem> documentItemsGrouped,
            AmountMap<WriteoffProductInfo, BigDecimal> writeoffAmount,
            AmountMap<WriteoffProductInfo, BigDecimal> writeoffSum,
            Map<Guid, List<TransactionInfo>> transactions,
            TransactionType transactionType) {
        for (List<TransactionInfo> transactionInfo : transactions.values()) {
            //блюдо, для которого сделано списание
            Guid itemId = findDocumentItemId(transactionType, transactionInfo);
            ProductDocumentItem documentItem = documentItemsGrouped.get(itemId);
            if (documentItem == null) {
                //В чеке может быть несколько позиций с одинаковым Product. В таком случае транзакции попадают в одну группу.
                //Уже рассмотрено
                continue;
            }

            BigDecimal itemCost = getDocumentItemCost(transactionInfo, documentItem.getId());
            for (TransactionInfo info : transactionInfo) {
                boolean isStoreTo = isStoreTransactionTo(info);
                boolean isStoreFrom = isStoreTransactionFrom(info);
                BigDecimal sum = DecimalUtils.guardNulls(info.getSum());
                Product ingredient;
                BigDecimal ingredientAmount;
                Store store = null;

                if (isStoreFrom) {
                    ingredient = info.getProductFrom();
                    ingredientAmount = DecimalUtils.guardNulls(info.getAmountFrom()).negate();
                    sum = sum.negate();
                    // The store stays null when the account is not a Store, and null then becomes
                    // part of the key.
                    store = info.getAccountFrom() instanceof Store ? (Store) info.getAccountFrom() : null;
                } else if (isStoreTo) {
                    ingredient = info.getProductTo();
                    ingredientAmount = DecimalUtils.guardNulls(info.getAmountTo());
                    store = info.getAccountTo() instanceof Store ? (Store) info.getAccountTo() : null;
                } else {
                    //Транзакция продажи, но не товаров
                    continue;
                }

                WriteoffProductInfo ingredientToDish = new WriteoffProductInfo(ingredient,
                                                                               documentItem.getProduct(),
                                                                               store);
                // For the item's own product the item amount and cost are added back, so a plain
                // sale nets out: an outflow of 2 units with sum 100 for an item of amount 2 and
                // cost 100 gives -2 + 2 = 0 and -100 + 100 = 0.
                if (ingredient.equals(documentItem.getProduct())) {
                    writeoffAmount.add(ingredientToDish, ingredientAmount.add(documentItem.getAmount()));
                    writeoffSum.add(ingredientToDish, sum.add(itemCost));
                } else {
                    writeoffAmount.add(ingredientToDish, ingredientAmount);
                    writeoffSum.add(ingredientToDish, sum);
                }
            }
        }
    }

    /**
     * Returns the item id of any transaction of the given type in the group, or null when none has
     * that type.
     */
    protected static Guid findDocumentItemId(TransactionType transactionType, List<TransactionInfo> transaction) {
        return transaction.stream()
                .filter(t -> t.getType() == transactionType)
                .map(TransactionInfo::getItemId)
                .findAny()
                .orElse(null);
    }

    /**
     * Если блюдо продано с группировкой, то нужно пересчитать суммы и себестоимости главной позиции модификатора.
     * Себестоимость главной позиции получаем как разность её себестоимости и суммы себестоимостей
     * отгруженных позиций - модификаторов. Суммы и НДС позиций-модификаторов считаются по цене единицы блюда.
     *
     * @param externalItems - Позиции документа.
     * @param dishAmount    - Количество блюда.
     */
    private static void correctSumsForSaleModifiers(
            @NotNull List<ExternalSaleDocumentItem> externalItems,
            @NotNull BigDecimal dishAmount) {
        BigDecimal costPriceFull = BigDecimal.ZERO;
        BigDecimal sumWithNdsFull = BigDecimal.ZERO;
        BigDecimal ndsFull = BigDecimal.ZERO;
        ExternalSaleDocumentItem itemFirst = externalItems.get(0);
        // Unit price and unit VAT are taken from the first row. For example, sumWithNds 300 over
        // dishAmount 3 gives price 100; later rows of amount 1 and 0.5 get 100 and 50, and the
        // first row keeps 300 - 150 = 150.
        BigDecimal price = DecimalUtils.MATH_MONEY_STRATEGY.divide(itemFirst.getSumWithNds(), dishAmount);
        BigDecimal ndsByUnit = DecimalUtils.MATH_MONEY_STRATEGY.divide(itemFirst.getNds(), dishAmount);
        for (int i = 1; i < externalItems.size(); i++) {
            ExternalSaleDocumentItem item = externalItems.get(i);
            // Each later row's cost is reset to its unit-based value and summed, so the first row
            // can give that amount up below.
            item.setCostPrices(item.getCostPriceByUnitSafe());
            costPriceFull = costPriceFull.add(item.getCostPriceSafe());
            item.setSumWithNds(DecimalUtils.MATH_MONEY_STRATEGY.multiply(price, item.getAmount()));
            sumWithNdsFull = sumWithNdsFull.add(item.getSumWithNds());
            item.setNds(DecimalUtils.MATH_MONEY_STRATEGY.multiply(ndsByUnit, item.getAmount()));
            ndsFull = ndsFull.add(item.getNds());
        }
        // The first row keeps the remainder of cost, sum and VAT, so the totals over all rows
        // equal its original values and nothing is lost to rounding in the multiplications.
        itemFirst.setCostPrice(itemFirst.getCostPriceSafe().subtract(costPriceFull));
        itemFirst.setSumWithNds(itemFirst.getSumWithNds().subtract(sumWithNdsFull));
        itemFirst.setNds(itemFirst.getNds().subtract(ndsFull));
    }

    /**
     * Collects modifier sale data from those ItemSaleEvents of the session whose processor header
     * matches the document's header. The cache is reloaded from the database only when it is not
     * actual for the document's session, and a null cache is replaced by a new one for this call.
     * Events without a DocumentProcessor are logged and left out of the cache.
     */
    @NotNull
    private static ModifierSalesData getSoldWithDishes(@NotNull SalesDocument document,
            @Nullable ItemSaleEventsCache iseCache) {
        ModifierSalesData result = new ModifierSalesData();
        if (document.getSessionId() == null) {
            return result;
        }

        if (iseCache == null) {
            iseCache = new ItemSaleEventsCache();
        }
        if (!iseCache.isActualForSession(document.getSessionId())) {
            Criteria criteria = HibernateSession.get().createCriteria(ItemSaleEvent.class)
                    .add(ItemSaleEvent.SESSION_ID.isEqualTo(document.getSessionId()));
            List<ItemSaleEvent> events = criteria.list();
            // The cache is reset to the new session only after the query and before the filtered
            // events are added.
            iseCache.reset(document.getSessionId());
            for (ItemSaleEvent ev : events) {
                DocumentProcessor<?, ItemSaleEvent, ?, ?> processor = ev.getDocumentProcessor();
                if (processor == null) {
                    LOG.warn.format("DocumentProcessor is null for itemSaleEvent=%s", ev);
                    continue;
                }
                iseCache.add(ev);
            }
        }
        DocumentHeader documentHeader = document.getHeader();
        for (ItemSaleEvent ev : iseCache.getEvents()) {
            // Events without a processor are never added above, so requireNonNull holds for events
            // loaded here.
            DocumentProcessor<?, ItemSaleEvent, ?, ?> processor = Objects.requireNonNull(ev.getDocumentProcessor());
            DocumentHeader header = processor.getHeader(ev);
            if (compareHeaders(documentHeader, header)) {
                // The parent event is looked up in the same cache and may be null; it is part of
                // the modifier's ProductKey.
                result.addItemSaleEvent(ev, iseCache.getItem(ev.getParentId()));
            }
        }

        return result;
    }

    /**
     * @param documentHeader - заголовок документа, по которому подобрали события
     * @param header - заголовок итогового созданного события.
     * @return true - заголовки "равны" или совпадают без учёта даты при одинаковой смене.
     * false - иначе
     */
    private static boolean compareHeaders(DocumentHeader documentHeader, DocumentHeader header) {
        // Plain equality decides unless the event header is a SalesDocumentHeader; then the
        // document header is cast too, and must be one or a ClassCastException follows.
        boolean headerEqual = documentHeader.equals(header);
        if (!headerEqual && header instanceof SalesDocumentHeader) {
            SalesDocumentHeader eventHeader = (SalesDocumentHeader) header;
            SalesDocumentHeader docHeader = (SalesDocumentHeader) documentHeader;
            // With equal sessions both headers are rebuilt with the same MAX_DATE, so only store,
            // accounts, conception, session and banquet flag are compared.
            if (Objects.equals(eventHeader.getSessionId(), docHeader.getSessionId())) {
                //Сравниваем заголовки без учёта даты продажи
                SalesDocumentHeader eventHeaderNoDate = new SalesDocumentHeader(
                        DateUtils.toZonedDateTime(DateUtils.MAX_DATE),
                        eventHeader.getStore(),
                        eventHeader.getAccount(),
                        eventHeader.getAccountTo(),
                        eventHeader.getConception(),
                        eventHeader.getSessionId(),
                        eventHeader.isBanquet()
                );
                SalesDocumentHeader docHeaderNoDate = new SalesDocumentHeader(
                        DateUtils.toZonedDateTime(DateUtils.MAX_DATE),
                        docHeader.getStore(),
                        docHeader.getAccount(),
                        docHeader.getAccountTo(),
                        docHeader.getConception(),
                        docHeader.getSessionId(),
                        docHeader.isBanquet()
                );
                headerEqual = eventHeaderNoDate.equals(docHeaderNoDate);
            }
        }
        return headerEqual;
    }

    /**
     * Totals of item sale events per modifier ProductKey, split into those sold with a dish and
     * those sold alone. soldWithDishes further breaks the with-dish amounts down by dish product,
     * and the amount and sum maps feed the check in excludeModifiersWithChangedAmountOrSum.
     */
    static class ModifierSalesData {
        Map<ProductKey, AmountMap<Product, BigDecimal>> soldWithDishes = new HashMap<>();
        AmountMap<ProductKey, BigDecimal> soldWithAmount = AmountMap.empty();
        AmountMap<ProductKey, BigDecimal> soldSeparateAmount = AmountMap.empty();
        AmountMap<ProductKey, BigDecimal> soldWithSum = AmountMap.empty();
        AmountMap<ProductKey, BigDecimal> soldSeparateSum = AmountMap.empty();

        public void addItemSaleEvent(ItemSaleEvent item, @Nullable ItemSaleEvent parentItem) {
            // Both kinds of event add getDishDiscountSum to their sum map, the value later
            // compared with the item's sum after discount.
            ProductKey key = ProductKey.of(item, parentItem, true, true);
            if (item.getSoldWithDish() != null) {
                AmountMap<Product, BigDecimal> solds = soldWithDishes.get(key);
                if (solds == null) {
                    solds = AmountMap.newInstance();
                    soldWithDishes.put(key, solds);
                }
                // The inner map is keyed by dish product and totals getDishAmount, while
                // soldWithAmount totals getAmount of the same events.
                solds.add(item.getSoldWithDish(), item.getDishAmount());
                soldWithAmount.add(key, item.getAmount());
                soldWithSum.add(key, item.getDishDiscountSum());
            } else {
                soldSeparateAmount.add(key, item.getAmount());
                soldSeparateSum.add(key, item.getDishDiscountSum());
            }
        }
    }

    /**
     * Exports every item with a cost from StoreService.getNonEstimatedSlidingProductCosts for the
     * document's default store at its incoming date; used when the document has no transactions
     * and never refuses it.
     */
    private boolean tryInitializeUnprocessed(@NotNull SalesDocument document) {
        Store store = document.getDefaultStore();
        Map<Product, BigDecimal> evalCosts = null;
        for (SalesDocumentItem documentItem : document.getItems()) {
            ExternalSaleDocumentItem externalItem = ExternalSaleDocumentItem.toExternal(documentItem);
            // Costs are loaded once, on the first item, and reused for the rest.
            if (evalCosts == null) {
                evalCosts = StoreService.getNonEstimatedSlidingProductCosts(document.getDateIncoming(), Arrays.asList(store));
            }
            // A product missing from the map gives null, which is passed to setCostPrices as is.
            BigDecimal evCost = evalCosts.get(documentItem.getProduct());
            externalItem.setCostPrices(evCost);
            items.add(externalItem);
        }
        return true;
    }

    /**
     * Returns null for anything but a SalesDocument and when tryInitializeBy refuses it; a null
     * iseCache makes getSoldWithDishes create its own cache.
     */
    @Nullable
    public static ExternalSaleDocument tryCreateDocument(@NotNull Header header,
                                                         AbstractDocument<?> doc,
                                                         @Nullable ItemSaleEventsCache iseCache) {
        if (doc instanceof SalesDocument) {
            ExternalSaleDocument result = new ExternalSaleDocument(header);
            return result.tryInitializeBy((SalesDocument) doc, iseCache) ? result : null;
        }
        return null;
    }

    /**
     * Orders by incoming date, then by session id, with documents lacking a session placed before
     * those with one at the same date.
     */
    private static final Comparator<SalesDocument> DOCUMENT_COMPARATOR = (d1, d2) -> {
        int dateCompare = d1.getDateIncoming().compareTo(d2.getDateIncoming());
        if (dateCompare != 0) {
            return dateCompare;
        }
        if (d1.getSessionId() == null) {
            return d2.getSessionId() == null ? 0 : -1;
        }
        if (d2.getSessionId() == null) {
            return 1;
        }
        return d1.getSessionId().compareTo(d2.getSessionId());
    };

}
