/*
 * Models a stock-count document for a single store, saved through JPA/Hibernate with two owned
 * item lists: first-step items and second-step items. Processing groups the processable
 * second-step items by product and adds up their amounts. For each product it then replaces any
 * ProductInventoryEvent already recorded for the same store, product and document date with a new
 * event, which it saves and processes. A partial undo deletes the events of the given products. A
 * full undo also cancels the penalty/bonus transactions tied to the document. Validation checks
 * the accounts, the step value and item ownership, and a save to PROCESSED is blocked if another
 * inventory already holds events for the same product and store in the same minute.
 */
package resto.back.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.MapKeyType;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountTypeGroup;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentReprocessItemSet;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.InventoryDocumentListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.documents.StoresMapping;
import resto.back.documents.UnableToProcessIncomingInventoryException;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.OperationInfoCommented;
import resto.back.employees.PenaltyOrBonusCancelEvent;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.store.dao.StoreEventsDao;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.event.BackEvents;
import resto.front.processing.IncomingInventoryHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.PartiallyProcessableDocumentUtil;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class IncomingInventory extends AbstractStoreDocument<IncomingInventoryItem>
        implements PartiallyProcessableDocument<IncomingInventoryItem, IncomingInventoryHeader>, ProducerDocument<IncomingInventory, IncomingInventoryItem> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final Property<Store> STORE = new Property<>("store");

    /**
     * Second-step items, which are the only ones processed. They are owned through the item's
     * inventory back-reference, and with delete-orphan cascading, removing an item from this list
     * deletes its row. They are sorted by num on load.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "inventory")
    @Fetch(value = FetchMode.SUBSELECT)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<IncomingInventoryItem> items;

    /**
     * First-step items, owned and sorted the same way as items. In this class they are only
     * counted, validated, appended and reset on duplication, and never turned into events.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "inventory")
    @Fetch(value = FetchMode.SUBSELECT)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<IncomingInventoryFirstStepItem> itemsFirstStep;

    /**
     * Maps each product to an amount, stored in its own table keyed by inventory and product. In
     * this class it is only exposed through its getter.
     */
    @NotNull
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "IncomingInventory_DisassembledProduct", joinColumns = @JoinColumn(name = "inventory_id"))
    @MapKeyType(@Type(type = "resto.db.hibernate.type.ReferenceEntityType"))
    @MapKeyColumn(name = "product_id")
    @Column(name = "amount")
    @Fetch(value = FetchMode.SUBSELECT)
    @org.jetbrains.annotations.NotNull
    private Map<Product, BigDecimal> disassembledProducts = new HashMap<>();

    /**
     * Store used for every event lookup and conflict check. It may be null: createRecord and
     * getAllStores both guard against that.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    /**
     * Must be non-null and belong to the INCOME_EXPENSES account group, or validate reports an
     * error. The same rule applies to accountShortage.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountSurplus;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountShortage;

    /**
     * Numeric value from IncomingInventoryStep.getStep(). validate only logs a warning for the
     * INVALID step and reports an error outside 0..values().length-1. Duplication sets it to 0.
     */
    private int currentStep;

    /**
     * Part of the header comparison that decides whether partial reprocessing is allowed.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    /**
     * Only read by isBoundToOperationalDay, and nothing in this class assigns it.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Deprecated
    private Guid operationalDayId;

    /**
     * Nullable wrapper; isAutomatic() treats null as false. When true, item amounts are rounded by
     * roundItem's automatic rule instead of the superclass rule.
     */
    @DefaultBool(false)
    private Boolean isAutomatic = false;

    /**
     * Проведен ли документ с регистрацией оборота
     */
    @DefaultBool(false)
    private boolean registerTurnover;


    /**
     * Nullable wrapper. isEditable replaces a null value with true the first time it is read.
     */
    @DefaultBool(true)
    private Boolean editable = true;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IncomingInventory() {
        this.itemsFirstStep = new ArrayList<>();
        this.items = new ArrayList<>();
    }

    /**
     * The step is stored as its int value, so later code compares plain numbers against
     * IncomingInventoryStep values.
     */
    public IncomingInventory(
        @org.jetbrains.annotations.NotNull String documentNumber,
        @org.jetbrains.annotations.NotNull Date dateIncoming,
        @org.jetbrains.annotations.NotNull IncomingInventoryStep currentStep,
        Store store,
        Account accountSurplus,
        Account accountShortage) {

        super(documentNumber, dateIncoming);

        this.store = store;
        this.accountSurplus = accountSurplus;
        this.accountShortage = accountShortage;
        itemsFirstStep = new ArrayList<>();
        items = new ArrayList<>();

        this.currentStep = currentStep.getStep();
    }

    @Override
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(itemsFirstStep, items);
    }

    public Account getAccountShortage() {
        return accountShortage;
    }

    @org.jetbrains.annotations.NotNull
    public List<IncomingInventoryFirstStepItem> getItemsFirstStep() {
        return itemsFirstStep;
    }

    @Override
    public AbstractDocument<IncomingInventoryItem> duplicate(String newDocumentNumber) {
        // The copy restarts at step 0. Its first-step items are renumbered and filtered before the
        // shared duplication helper fills the document.
        IncomingInventory document = (IncomingInventory) super.duplicate(newDocumentNumber);
        document.setCurrentStep(0);
        resetFirstStepItemsSettings(document.getItemsFirstStep());
        return PartiallyProcessableDocumentUtil.fillDocumentForDuplication(document);
    }

    /**
     * Walks a num-sorted copy, so removing entries from the real list does not break iteration.
     * Kept items get consecutive numbers; RECALC or disassembled items are dropped. Example: nums
     * 1 (NEW), 2 (RECALC), 3 (SAVE) give 1, removed, 2.
     */
    private void resetFirstStepItemsSettings(List<IncomingInventoryFirstStepItem> firstStepItems) {
        if (!firstStepItems.isEmpty()) {
            int newItemsNumIterator = 1;
            List<IncomingInventoryFirstStepItem> stepItemsCopy = Lists.newArrayList(firstStepItems);
            stepItemsCopy.sort(DocumentItem.NUM_COMPARATOR);
            for (IncomingInventoryFirstStepItem firstStepItem : stepItemsCopy) {
                if (updateDuplicatedAbstractItem(firstStepItem, newItemsNumIterator)) {
                    newItemsNumIterator++;
                } else {
                    firstStepItems.remove(firstStepItem);
                }
            }
        }
    }

    @Override
    protected List<IncomingInventoryItem> getModifiableItems() {
        return items;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull IncomingInventoryItem item) {
        // Sets the back-reference only when it is missing. With assertions enabled, an item that
        // already belongs to another inventory fails here. The item's num is left as given.
        if (item.getInventory() == null) {
            item.setInventory(this);
        }
        assert item.getInventory() == this;

        items.add(item);
    }

    /**
     * Remaining items are not renumbered, so gaps in num can appear.
     */
    public void deleteItem(IncomingInventoryItem itemToDelete) {
        assert(itemToDelete.getInventory() == this);
        items.remove(itemToDelete);
    }

    /**
     * Appends at the end with num size+1, taken from createItem.
     */
    public IncomingInventoryItem addItem(Product product, BigDecimal amount) {
        IncomingInventoryItem item = createItem(product, amount);
        items.add(item);
        return item;
    }

    public IncomingInventoryFirstStepItem addFirstStepItem(Product product, BigDecimal amount) {
        // New first-step items are numbered size+1 and start in status NEW with zero count, using
        // the product's main unit.
        IncomingInventoryFirstStepItem item = new IncomingInventoryFirstStepItem(this,
                itemsFirstStep.size() + 1, 0, product,
                product.getMainUnit(), BigDecimal.ZERO, amount, InventoryItemStatus.NEW, "");
        itemsFirstStep.add(item);
        return item;
    }

    /**
     * Добавлятет продукт как если бы он добавлялся автоматически тогда все продукты одного типа
     * идут в одной строке
     * @param product продукт
     * @param amount кол-во
     * @return строку
     */
    public IncomingInventoryItem addOrderedItem(Product product, BigDecimal amount) {
        IncomingInventoryItem item = createItem(product, amount);
        addOrderedItem(item);
        return item;
    }

    /** Добавляет продукт в список с учётом его типа*/
    public void addOrderedItem(IncomingInventoryItem item) {
        if(item.getInventory()==null) {
            item.setInventory(this);
        }
        assert(item.getInventory() == this);
        Product product = item.getProduct();

        // size is captured before insertion, so the renumbering loop bound size+1 covers the grown
        // list.
        int size = items.size();

        // Starts at 1 because each step compares a row with the row before it. A one-row list
        // therefore always appends.
        for (int i = 1; i < size; i++) {
            Product prevProduct = items.get(i-1).getProduct();
            Product curProduct = items.get(i).getProduct();
            if(product.equals(prevProduct) && !product.equals(curProduct)) {
                item.setNum(i+1);
                items.add(i, item);

                for (int j = i+1; j < size + 1; j++) {
                    items.get(j).setNum(j+1);
                }
                return;
            }
        }
        item.setNum(size+1);
        items.add(item);
    }


    /**
     * Builds the item without adding it. It takes num size+1 and status SAVE, which hasSavedItems
     * later requires for processing to be allowed.
     */
    public IncomingInventoryItem createItem(Product product, BigDecimal amount) {
        return new IncomingInventoryItem(this, items.size() + 1, 0, product,
                product.getMainUnit(), BigDecimal.ZERO, amount, InventoryItemStatus.SAVE, "");
    }

    /**
     * Получаем лист отфильтрованных items по признаку обработки
     */
    @org.jetbrains.annotations.NotNull
    public Iterable<IncomingInventoryItem> getItemsToBeProcessed() {
        // Processing, per-product totals, comment items and pre-processing checks all use this
        // filtered view rather than the raw list.
        return Functions.filter(items, AbstractIncomingInventoryItem.SHOULD_BE_PROCESSED_PREDICATE);
    }

    public Store getStore() {
        return store;
    }

    public Map<Product, BigDecimal> getDisassembledProducts() {
        return disassembledProducts;
    }

    public Account getAccountSurplus() {
        return accountSurplus;
    }

    @Override
    protected void doProcessPartially(Collection<IncomingInventoryItem> itemsToProcess) {
        // Only the products of the given items are considered, but each total adds up every
        // processable item of that product, not just the ones passed in.
        Map<Product, Pair<BigDecimal, IncomingInventoryItem>> prodMap = getProductToAmountMap(getItemProducts(itemsToProcess));

        for (final Map.Entry<Product, Pair<BigDecimal, IncomingInventoryItem>> entry : prodMap.entrySet()) {

            Product product = entry.getKey();
            BigDecimal requiredBalance = entry.getValue().getLeft();
            IncomingInventoryItem item = entry.getValue().getRight();

            // Looks for events at exactly the document date for this store and product, whichever
            // document created them.
            Collection<ProductInventoryEvent> existingEvents =
                    RestoServiceLocator.get(StoreEventsDao.class).getInventoryEvents(product, store,
                            IntervalCriteria.point(getDateIncoming()));

            // Iterates a copy, so deleting events cannot disturb the collection returned by the
            // lookup. Each event's processing is undone before the event is deleted.
            for (final ProductInventoryEvent existingEvent : Lists.newArrayList(existingEvents)) {
                LOG.warn.format("When processing %s: deleting duplicate ProductInventoryEvent for same store/product/date: %s, created by %s[%s]{%s}",
                        this,
                        existingEvent,
                        IncomingInventory.class.getSimpleName(),
                        existingEvent.getInventoryId(),
                        existingEvent.getInventoryNumber());
                existingEvent.undoProcess();
                existingEvent.delete();
            }

            // One event per product, carrying the summed amount and the lowest-numbered item that
            // contributed to it.
            ProductInventoryEvent event = new ProductInventoryEvent(this, item, product, requiredBalance);
            event.save();
            event.processRules();
        }
    }

    /**
     * The set removes duplicate products, so several rows of one product produce a single event.
     */
    private static Set<Product> getItemProducts(Collection<IncomingInventoryItem> itemsToProcess) {
        Set<Product> products = Sets.newHashSetWithExpectedSize(itemsToProcess.size());
        for (IncomingInventoryItem item : itemsToProcess) {
            products.add(item.getProduct());
        }
        return products;
    }

    @SuppressWarnings("ConstantConditions") // для item не может быть null, потому что сам попал в map
    @org.jetbrains.annotations.NotNull
    public Map<Product, Pair<BigDecimal, IncomingInventoryItem>> getProductToAmountMap(@Nullable Set<Product> includedProducts) {
        final Map<Product, Pair<BigDecimal, IncomingInventoryItem>> prodMap = Maps.newHashMapWithExpectedSize(items.size());
        // собираем unique список всех продуктов, преобразуем их в Map с указанием количества продуктов с одинаковым названием
        for (IncomingInventoryItem item : getItemsToBeProcessed()) {
            Product product = item.getProduct();
            if (includedProducts != null && !includedProducts.contains(product)) {
                continue;
            }
            BigDecimal amount = item.getAmount();
            if (prodMap.containsKey(product)) {
                Pair<BigDecimal, IncomingInventoryItem> pair = prodMap.get(product);
                BigDecimal totalAmount = pair.getLeft().add(amount);
                IncomingInventoryItem chosenItem = (item.getNum() < pair.getRight().getNum() ? item : pair.getRight());
                prodMap.put(product, Pair.of(totalAmount, chosenItem));
            } else {
                prodMap.put(product, Pair.of(amount, item));
            }
        }
        return prodMap;
    }

    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<IncomingInventoryItem> oldDocument) {
        IncomingInventory oldIncomingInventory = (IncomingInventory) oldDocument;
        return super.areDocumentHeadersEqual(oldDocument) &&
                Objects.equals(this.getStore(), oldIncomingInventory.getStore()) &&
                Objects.equals(this.getAccountSurplus(), oldIncomingInventory.getAccountSurplus()) &&
                Objects.equals(this.getAccountShortage(), oldIncomingInventory.getAccountShortage()) &&
                Objects.equals(this.getSessionId(), oldIncomingInventory.getSessionId());
    }

    @Override
    protected boolean areItemsEquivalent(IncomingInventoryItem item, IncomingInventoryItem oldItem) {
        return  Objects.equals(item.getProduct(), oldItem.getProduct()) &&
                Objects.equals(item.getProducer(), oldItem.getProducer()) &&
                item.getStatus() == oldItem.getStatus() &&
                DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount());
    }

    @Override
    public void validateOnUserSave(DocumentStatus newStatus) {
        super.validateOnUserSave(newStatus);
        if (newStatus != DocumentStatus.PROCESSED) {
            return;
        }

        LocalDateTime roundedDate = EmployeeAttendanceEntry.roundDate(DateUtils.toLocalDateTime(getDateIncoming()));
        IntervalCriteria<Date> timeInterval = IntervalCriteria.betweenIncludingLower(DateUtils.toDate(roundedDate), DateUtils.toDate(roundedDate.plusMinutes(1)));
        for (IncomingInventoryItem item : getItemsToBeProcessed()) {
            for (final ProductInventoryEvent existingEvent : RestoServiceLocator.get(StoreEventsDao.class).getInventoryEvents(item.getProduct(), store, timeInterval)) {
                // Events created by this same document are ignored, so reprocessing does not clash
                // with itself. Any other owner throws, naming the conflicting inventory.
                if (!getId().equals(existingEvent.getInventoryId())) {
                    IncomingInventory existingInventory = RestoServiceLocator.get(EntityManager.class).get(IncomingInventory.class, existingEvent.getInventoryId());
                    throw UnableToProcessIncomingInventoryException.build(item.getProduct(), store, timeInterval, this, existingInventory);
                }
            }
        }
    }

    /**
     * Для перепроведения документа отменяется проведение всех позиций, а затем все позиции проводятся заново:
     * все позиции возвращаются и в списке на отмену проведения, и в списке на проведение.
     */
    @Override
    protected DocumentReprocessItemSet<IncomingInventoryItem> getPartiallyReprocessItemSet(ProcessableDocument<IncomingInventoryItem> oldDocument) {
        // The set merges the two lists, so an item present in both appears once in the single set
        // used for both undo and redo.
        DocumentReprocessItemSet<IncomingInventoryItem> defaultSet = super.getPartiallyReprocessItemSet(oldDocument);

        Set<IncomingInventoryItem> set = Sets.newHashSetWithExpectedSize(defaultSet.getItemsToProcess().size() + defaultSet.getItemsToUnprocess().size());
        set.addAll(defaultSet.getItemsToProcess());
        set.addAll(defaultSet.getItemsToUnprocess());

        return DocumentReprocessItemSet.newInstance(set, set);
    }

    @Override
    protected void doUndoProcessPartially(Collection<IncomingInventoryItem> itemsToUnprocess) {
        Set<Product> products = getItemProducts(itemsToUnprocess);
        // Works on an array snapshot, so deletions do not modify the collection being iterated.
        for (ProductInventoryEvent event : getInventoryEvents().toArray(new ProductInventoryEvent[getInventoryEvents().size()])) {
            if (products.contains(event.getProduct())) {
                event.undoProcess();
                event.delete();
            }
        }
    }

    @Override
    protected void doUndoProcess() {
        undoPenalties();

        for (ProductInventoryEvent event : getInventoryEvents().toArray(new ProductInventoryEvent[getInventoryEvents().size()])) {
            event.undoProcess();
            event.delete();
        }
    }

    /**
     * Отменить все штрафы и удалить соответствующие транзакции
     */
    protected void undoPenalties() {
        // For each penalty/bonus transaction tied to this document, it fires an audit event and
        // saves a cancel record carrying the current operation info. All the transactions are then
        // deleted together after the loop.
        Collection<PenaltyOrBonusTransaction> penaltyTransactionsForUndo = new HashSet<>();

        // Only PenaltyOrBonusTransaction instances are cancelled; other transactions of the
        // document are skipped.
        for (AccountingTransaction transaction : RestoServiceLocator.get(TransactionsDao.class).getByDocument(this)) {
            if (transaction instanceof PenaltyOrBonusTransaction) {
                PenaltyOrBonusTransaction penaltyTransaction = (PenaltyOrBonusTransaction) transaction;

                // Формирование сведений об операции, которую выполняет пользователь
                OperationInfoCommented operationInfoCommented = new OperationInfoCommented(
                        TerminalSessionImpl.getOperationInfo(),
                        LocalizationUtil.getMessage(RestoServerErrors.IncomingInventory_unprocessing)
                );

                // Занесение операции в журнал аудита терминала
                BackEvents.firePenaltyOrBonusCanceled(penaltyTransaction, operationInfoCommented);
                new PenaltyOrBonusCancelEvent(penaltyTransaction, operationInfoCommented).save();

                penaltyTransactionsForUndo.add(penaltyTransaction);
            }
        }

        // Runs even when the collection is empty.
        RestoServiceLocator.get(EntityManager.class).deleteAll(penaltyTransactionsForUndo);
    }

    private Collection<ProductInventoryEvent> getInventoryEvents() {
        return RestoServiceLocator.get(StoreEventsDao.class).getInventoryEvents(this);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_INVENTORY;
    }

    @Override
    public void removeItem(IncomingInventoryItem item) {
        // Unlike deleteItem, this does not assert ownership; it likewise does not renumber the
        // remaining items.
        items.remove(item);
    }

    @Override
    public InventoryDocumentListRecord createRecord() {
        InventoryDocumentListRecord aRecord = new InventoryDocumentListRecord();
        aRecord.copyFrom(super.createRecord());
        if (getStore() != null) {
            aRecord.setStoreFrom(getStore());
        }
        aRecord.setAccountShortage(accountShortage);
        aRecord.setAccountSurplus(accountSurplus);
        aRecord.setAutomatic(isAutomatic());
        return aRecord;
    }

    @Override
    protected boolean updateDuplicatedItem(IncomingInventoryItem item, int newItemNum) {
        return updateDuplicatedAbstractItem(item, newItemNum);
    }

    /**
     * Returns false for RECALC or disassembled items, which the callers drop. Otherwise it gives
     * the item its new num and clears counts, amounts, turnover and recalculation data, resetting
     * the status to NEW.
     */
    private boolean updateDuplicatedAbstractItem(AbstractIncomingInventoryItem item, int newItemNum) {
        if (item.getStatus() == InventoryItemStatus.RECALC) {
            return false;
        } else if (item.isDisassembled()) {
            return false;
        }
        item.setNum(newItemNum);
        item.setRecalculationNumber(0);
        item.setCount(BigDecimal.ZERO);
        item.setAmount(BigDecimal.ZERO);
        item.setCurrentActualAmount(BigDecimal.ZERO);
        item.setTurnover(null);
        item.setRecalculationDate(null);
        item.setStatus(InventoryItemStatus.NEW);
        return true;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) throws RestoException {
        validateAccount(info, accountSurplus);
        validateAccount(info, getAccountShortage());

        if (currentStep == IncomingInventoryStep.INVALID.getStep()) {
            LOG.warn.format("Current step should not be 0: %s", this);
        } else if (currentStep < 0 || currentStep > IncomingInventoryStep.values().length - 1) {
            info.error(String.format("Invalid current step %d: must be between %d and %d inclusive",
                currentStep, 1, IncomingInventoryStep.values().length - 1));
        }
        for (AbstractIncomingInventoryItem item : items) {
            // Compares exact classes, so a subclass of IncomingInventoryItem is reported as an
            // error.
            if (item.getClass().equals(IncomingInventoryItem.class)) {
                IncomingInventoryItem secondStepItem = (IncomingInventoryItem) item;
                if (!Objects.equals(secondStepItem.getInventory(), this)) {
                    info.error("Illegal inventory in item " + item.getId() + ": " + secondStepItem.getInventory(), null);
                }
            } else {
                info.error("Not second step item: " + item, null);
            }
        }

        for (AbstractIncomingInventoryItem item : itemsFirstStep) {
            if (item.getClass().equals(IncomingInventoryFirstStepItem.class)) {
                IncomingInventoryFirstStepItem firstStepItem = (IncomingInventoryFirstStepItem) item;
                if (!Objects.equals(firstStepItem.getInventory(), this)) {
                    info.error("Illegal inventory in item " + item.getId() + ": " + firstStepItem.getInventory(), null);
                }
            } else {
                info.error("Not first step item: " + item, null);
            }
        }

        // Shared checks for partially processable documents run after the document-specific ones.
        PartiallyProcessableDocumentUtil.validate(this, info);
    }

    @Override
    protected List<IncomingInventoryItem> getCommentItems() {
        // Only processable items are offered as comment items.
        return Lists.newArrayList(getItemsToBeProcessed());
    }

    /**
     * A null account and an account outside INCOME_EXPENSES are both reported as errors rather
     * than thrown.
     */
    private static void validateAccount(ValidationInfo validationInfo, Account account) {
        if  (account == null) {
            validationInfo.error("accountShortage == null", null);
        } else if (account.getType().getGroup() != AccountTypeGroup.INCOME_EXPENSES) {
            validationInfo.error("Only income/expenses account can be used as inventory shortage/surplus accounts: " + account, null);
        }
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public Collection<ProductInventoryCorrection> getInventoryCorrections() {
        // Fails outside an executor context before any lookup. The result lists the corrections of
        // every event of this document.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        List<ProductInventoryCorrection> result = Lists.newArrayList();
        TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);
        for (ProductInventoryEvent e : getInventoryEvents()) {
            result.addAll(dao.getByInventoryEvent(e));
        }
        return result;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public void setAccountSurplus(Account accountSurplus) {
        this.accountSurplus = accountSurplus;
    }

    public void setAccountShortage(Account accountShortage) {
        this.accountShortage = accountShortage;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    @Override
    protected void updateStores(StoresMapping storesMapping) {
        // The store is remapped through storesMapping.
        store = storesMapping.getNewStore(store);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Set<Store> getAllStores() {
        // Returns an empty set when no store is set.
        Set<Store> stores = Sets.newHashSet();
        if (store != null) {
            stores.add(store);
        }
        return stores;
    }

    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public IncomingInventoryHeader getHeader() {
        // A new header object is built on every call.
        return new IncomingInventoryHeader(this);
    }

    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public boolean isAutomatic() {
        return Boolean.TRUE.equals(isAutomatic);
    }

    @Override
    public void setAutomatic(boolean automatic) {
        // Wrapped in updating()/update(), unlike the plain setters for store, accounts and step.
        updating();
        this.isAutomatic = automatic;
        update();
    }

    @Override
    public boolean isEditable() {
        // Reading a null value writes true through setEditable, so this getter can trigger
        // updating()/update().
        if (editable == null) {
            setEditable(true);
        }
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        updating();
        this.editable = editable;
        update();
    }

    @Override
    @Deprecated
    public boolean isBoundToOperationalDay() {
        return (operationalDayId != null);
    }

    public boolean isRegisterTurnover() {
        return registerTurnover;
    }

    public void setRegisterTurnover(boolean registerTurnover) {
        this.registerTurnover = registerTurnover;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    protected ValidationInfo validateItemsBeforeProcessing() {
        final ValidationInfo validationInfo;
        if (registerTurnover) {
            validationInfo = validateTotalAmountsNotNegative();

            for (IncomingInventoryItem item : getItemsToBeProcessed()) {
                item.validateCurrentActualAmountNotNegative(validationInfo);
            }
        } else {
            validationInfo = super.validateItemsBeforeProcessing();
        }

        if (!hasSavedItems()) {
            validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.IncomingInventory_hasno_saved_items));
        }

        return validationInfo;
    }

    private boolean hasSavedItems() {
        return items.stream().anyMatch(item -> item.getStatus() == InventoryItemStatus.SAVE);
    }

    @org.jetbrains.annotations.NotNull
    private SimpleValidationInfo validateTotalAmountsNotNegative() {
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();

        // Passing null totals all products, so each negative product is reported once by name.
        getProductToAmountMap(null).entrySet().stream()
                .filter(entry -> DecimalUtils.isNotNullAndNegative(entry.getValue().getLeft()))
                .forEach(entry ->
                        validationInfo.error(
                                LocalizationUtil.getMessage(RestoServerErrors.IncomingInventory_negative_product_amount, entry.getKey().getName()))
                );
        return validationInfo;
    }

    @Override
    protected void roundItem(IncomingInventoryItem item) {
        // Automatic documents round amounts to 9 decimal places, away from zero. Example:
        // 1.0000000001 becomes 1.000000001, and -1.0000000001 becomes -1.000000001.
        if (isAutomatic()) {
            final BigDecimal amount = item.getAmount();
            item.setAmount(amount.setScale(9, RoundingMode.UP));
        } else {
            super.roundItem(item);
        }
    }

    @Override
    public void restoreProducers(@Nullable IncomingInventory oldDocument) throws IllegalArgumentException {
        // Delegates to DocumentProducerHelper, which may be given a null old document.
        DocumentProducerHelper.restoreProducers(this, oldDocument);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Map<Guid, WithProducer> getItemsWithProducer() {
        return DocumentProducerHelper.getItemsWithProducer(this);
    }
}
