/*
 * Base for processable documents whose items carry products and amounts. It builds a list record
 * whose amount is the sum of the item amounts, and it derives the document's departments from the
 * stores it involves. It duplicates a document and swaps its stores through the one persisted
 * StoresMapping, and it rounds item amounts before every save. It also provides helpers that find
 * and delete this document's accounting transactions and write-off events, either all of them or
 * only those whose document item id belongs to given items.
 */
package resto.back.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.ProcessableDocument;
import resto.back.documents.StoresMapping;
import resto.back.store.dao.StoreEventsDao;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.utils.DecimalUtils;
import resto.utils.Functions;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractStoreDocument<TItem extends Entity & ProductDocumentItem>
        extends ProcessableDocument<TItem> {
    protected AbstractStoreDocument() {
    }

    protected AbstractStoreDocument(@NotNull String documentNumber,
                                    @NotNull Date dateIncoming) {
        super(documentNumber, dateIncoming);
    }

    /** {@inheritDoc} */
    @Override
    public AccountingDocumentListRecord createRecord() {
        final AccountingDocumentListRecord result = new AccountingDocumentListRecord();
        result.copyFrom(super.createRecord());
        // The record amount is the aggregate SUM of every item's amount, taken through
        // AbstractProductDocumentItem.FUNCTION_AMOUNT.
        result.setAmount(Functions.aggregate(
                Lists.transform(this.getItems(), AbstractProductDocumentItem.FUNCTION_AMOUNT),
                Functions.SUM));
        result.setDocumentSummaryFromItems(getCommentItems());
        return result;
    }

    /**
     * Возвращает {@linkplain Set множество} складов, участвующих в документе.
     *
     * @return множество участвующих складов, никогда не <code>null</code>
     */
    @NotNull
    public abstract Set<Store> getAllStores();

    /**
     * Создаёт копию документа и заменяет в ней склады согласно заданным соответствиям складов,
     * {@linkplain #updateStores(StoresMapping)}
     *
     * @param storesMapping -
     *            соответствия складов
     */
    public AbstractStoreDocument<TItem> duplicateAndUpdateStores(Map<Store, Store> storesMapping) {
        // The duplicate keeps this document's number.
        AbstractStoreDocument<TItem> duplicate = (AbstractStoreDocument<TItem>) duplicate(getDocumentNumber());
        // With a null or empty map the duplicate is returned with its stores unchanged, and the
        // persisted mapping is neither read nor created.
        if (duplicate != null && storesMapping != null && !storesMapping.isEmpty()) {
            final StoresMapping mapping = getStoresMapping();
            // The persisted mapping is combined with the given pairs through updateMapping and
            // then applied to the duplicate. The default updateStores does nothing, so only
            // overriding subclasses actually change stores.
            mapping.updateMapping(storesMapping);
            duplicate.updateStores(mapping);
        }
        return duplicate;
    }

    @NotNull
    @Override
    public Set<DepartmentEntity> getDepartments() {
        Set<DepartmentEntity> departments = Sets.newHashSet();
        // Stores that share a department add it once, because the result is a set.
        for (Store store : getAllStores()) {
            departments.add(store.getDepartment());
        }
        return departments;
    }

    /**
     * Замена существующих складов на склады указанные в маппинге, при их наличии в маппинге.
     * Этот метод будет использован в {@linkplain #duplicateAndUpdateStores(Map)}
     *
     * @param storesMapping - соответствия складов
     */
    protected void updateStores(StoresMapping storesMapping) {
        // По умолчанию склады не заменяются.
    }

    protected StoresMapping getStoresMapping() {
        StoresMapping storesMapping;
        final Collection<StoresMapping> storesMappings = RestoServiceLocator
                .get(EntityManager.class).getAll(StoresMapping.class);
        // The first call creates and saves a mapping with a fresh Guid, and later calls reuse it.
        // If several exist, the first one the collection iterates is taken.
        if (storesMappings.isEmpty()) {
            storesMapping = new StoresMapping(Guid.next());
            storesMapping.save();
        } else {
            storesMapping = storesMappings.iterator().next();
        }
        return storesMapping;
    }

    /**
     * Возвращает позиции, которые должны быть отображены в комментарии;
     * по умолчанию {@link #getItems()}.
     */
    protected List<TItem> getCommentItems() {
        return getItems();
    }

    /**
     * Null accounts and accounts that are not stores contribute nothing: (storeA, null, a
     * non-store account) yields just storeA's department.
     */
    protected static Set<DepartmentEntity> nullSafeGetDepartments(Account... accounts) {

        final HashSet<DepartmentEntity> departments = new HashSet<>();

        for (Account account : accounts) {
            final DepartmentEntity department =
                    nullSafeGetDepartment(account);
            if (department != null) {
                departments.add(department);
            }
        }

        return departments;
    }

    @Nullable
    private static DepartmentEntity nullSafeGetDepartment(Account account) {

        return account != null && account.isStore()
                ? ((Store) account).getDepartment()
                : null;
    }

    /**
     * Works in place on the caller's array: a store account whose department is not in the set is
     * replaced by null. Null entries and non-store accounts are never touched.
     */
    protected static <T extends Account> void nullSafeClip(Set<DepartmentEntity> departments,
                                                           T[] accounts) {
        for (int i = 0; i < accounts.length; i++) {
            final Account account = accounts[i];
            if (account != null && account.isStore()) {
                final Store store = (Store) account;
                if (!departments.contains(store.getDepartment())) {
                    accounts[i] = null;
                }
            }
        }
    }

    @Override
    protected void processSaveOrUpdate() {
        // Rounding comes before the superclass save so that the rounded amounts are the ones
        // written.
        roundItems();
        super.processSaveOrUpdate();
    }

    protected Collection<AccountingTransaction> getTransactionsByItems(Collection<TItem> items) {
        final TransactionsDao transactionsDao =
                RestoServiceLocator.get(TransactionsDao.class);
        // Loads every transaction of the document, then keeps in memory only those whose document
        // item id is among the given items.
        final Collection<AccountingTransaction> documentTransactions =
                transactionsDao.getByDocument(this);

        final Set<Guid> itemIds = getItemIds(items);
        final Collection<AccountingTransaction> transactions = new ArrayList<>();
        for (AccountingTransaction transaction : documentTransactions) {
            if (itemIds.contains(transaction.getDocumentItemId())) {
                transactions.add(transaction);
            }
        }
        return transactions;
    }

    protected void removeItemsAccountingTransactions(Collection<TItem> itemsToUnprocess) {
        final Collection<AccountingTransaction> transactionsToDelete = getTransactionsByItems(itemsToUnprocess);
        // Skips the delete call when no transaction matches.
        if (!transactionsToDelete.isEmpty()) {
            RestoServiceLocator.get(EntityManager.class).deleteAll(
                    transactionsToDelete);
        }
    }

    /**
     * Unlike the per-item variant, this calls deleteAll without first checking for an empty
     * collection.
     */
    protected void removeDocumentAccountingTransactions() {
        final TransactionsDao transactionsDao =
                RestoServiceLocator.get(TransactionsDao.class);
        final Collection<AccountingTransaction> transactionsToDelete =
                transactionsDao.getByDocument(this);

        RestoServiceLocator.get(EntityManager.class).deleteAll(
                transactionsToDelete);
    }

    protected void removeDocumentWriteoffEvents() {
        final StoreEventsDao dao = RestoServiceLocator.get(StoreEventsDao.class);
        final Collection<ProductWriteoffEvent> writeoffEvents =
                dao.getWriteoffEvents(this);
        // Iterates over a copy, so the loop does not depend on the DAO's collection while events
        // are undone and deleted; each event is undone before it is deleted.
        for (ProductWriteoffEvent writeoffEvent : Lists.newArrayList(writeoffEvents)) {
            writeoffEvent.undoProcess();
            writeoffEvent.delete();
        }
    }

    protected Collection<ProductWriteoffEvent> getWriteoffEventsByItemIds(Collection<TItem> items) {
        final StoreEventsDao dao = RestoServiceLocator.get(StoreEventsDao.class);
        final Collection<ProductWriteoffEvent> documentEvents = dao.getWriteoffEvents(this);

        final Set<Guid> itemsIds = getItemIds(items);
        // Presized to the document's event count, which is the largest possible number of matches.
        final Collection<ProductWriteoffEvent> eventsToDelete =
                Lists.newArrayListWithExpectedSize(documentEvents.size());
        for (ProductWriteoffEvent event : documentEvents) {
            if (itemsIds.contains(event.getDocumentItemId())) {
                eventsToDelete.add(event);
            }
        }
        return eventsToDelete;
    }

    protected void removeItemsWriteoffs(Collection<TItem> itemsToUnprocess) {
        final Collection<ProductWriteoffEvent> eventsToDelete = getWriteoffEventsByItemIds(itemsToUnprocess);
        if (!eventsToDelete.isEmpty()) {
            // Every matching event is undone first, and then all of them are deleted in a single
            // deleteAll call.
            for (ProductWriteoffEvent event : eventsToDelete) {
                event.undoProcess();
            }
            RestoServiceLocator.get(EntityManager.class).deleteAll(
                    eventsToDelete);
        }
    }

    protected void roundItems() {
        for (TItem item : this.getItems()) {
            this.roundItem(item);
        }
    }

    protected void roundItem(TItem item) {
        final BigDecimal amount = item.getAmount();
        // Each amount is replaced by its value rounded through the shared amount strategy.
        item.setAmount(DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount));
    }

    @Nullable
    public TItem getItemByNum(int num) {
        // A linear scan that returns the first item with the given num, or null when none has it.
        return this.getItems().stream()
                .filter(i -> i.getNum() == num)
                .findFirst()
                .orElse(null);
    }

}
