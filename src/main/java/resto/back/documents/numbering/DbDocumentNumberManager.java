/*
 * Keeps the in-memory registry of used document numbers in step with document persistence, and
 * rolls it back when a transaction does not commit. A single DocumentsListener receives create,
 * update and delete events for AbstractDocument and calls register or unregister at once. It also
 * logs each number change, per document type, in a transaction-local NumberChanges. When the
 * transaction completes, the listener reverses the logged changes unless the status is committed,
 * then drops the log. The class also reads or creates persisted numbering state per document type
 * and department, and resolves numbering settings up the corporate hierarchy.
 */
package resto.back.documents.numbering;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.db.TransactionLocal;
import resto.db.Transactional;
import resto.db.hibernate.TypedCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@ThreadSafe
public class DbDocumentNumberManager extends DocumentNumberManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * One listener instance serves both as the document event listener and as the transaction
     * synchronization, so the same object is added in initialize and must be removed in dispose.
     */
    private final DocumentsListener documentsEventListener = new DocumentsListener();

    private final DbEntityManager entityManager;

    /**
     * Сколько и каких номеров добавлено и удалено внутри транзакции.
     */
    private final TransactionLocal<NumberChanges> txLocalRegisterChanges;

    public DbDocumentNumberManager(DbEntityManager dbEntityManager, RestoProperties restoProperties) {
        super(restoProperties);
        this.entityManager = dbEntityManager;

        // Each transaction sees its own NumberChanges under this key; the value stays null until
        // the first document event in that transaction.
        txLocalRegisterChanges = entityManager.newTransactionLocal("DbDocumentNumberManager.txLocalRegisterChanges");
    }

    @Override
    protected DbEntityManager getEntityManager() {
        return entityManager;
    }

    @Override
    @Transactional
    public void initialize() {
        super.initialize();
        // Both registrations are needed: document events record the changes, and the transaction
        // progress callback is what undoes them when the transaction does not commit.
        entityManager.addTxProgressListener(documentsEventListener);
        entityManager.addListener(AbstractDocument.class, documentsEventListener);
    }

    @Override
    public void dispose() {
        // Listeners are removed in the reverse order of initialize, before the base class is
        // disposed.
        entityManager.removeListener(AbstractDocument.class, documentsEventListener);
        entityManager.removeTxProgressListener(documentsEventListener);
        super.dispose();
    }

    private boolean wasChangesInTx() {
        // Checks without creating a log, so afterCompletion can skip transactions that had no
        // document events.
        return txLocalRegisterChanges.get() != null;
    }

    private NumberChanges getTxLocalRegisterChanges() {
        // Creates the per-transaction log on first use; later calls in the same transaction return
        // that same instance.
        NumberChanges txRegisterChanges = txLocalRegisterChanges.get();
        if (txRegisterChanges == null) {
            txRegisterChanges = new NumberChanges();
            txLocalRegisterChanges.set(txRegisterChanges);
        }
        return txRegisterChanges;
    }

    @Override
    @Transactional
    protected @NotNull DocumentNumberingState getState(@NotNull DocumentType type, @Nullable DepartmentEntity departmentEntity, int year) {
        // Matches on type and department only; a null department selects the row whose department
        // is null, not any row.
        DocumentNumberingState state = TypedCriteria.forClass(DocumentNumberingState.class)
                .add(DocumentNumberingState.DOCUMENT_TYPE.isEqualTo(type))
                .add(departmentEntity != null
                        ? DocumentNumberingState.DEPARTMENT.isEqualTo(departmentEntity)
                        : DocumentNumberingState.DEPARTMENT.isNull())
                .uniqueResult();
        // When no row exists, a new state is created and saved in the current transaction, so the
        // first call for a new type and department pair still returns a saved object.
        if (state == null) {
            state = new DocumentNumberingState(type, departmentEntity);
            state.save();
        }
        return state;
    }

    @Override
    void clear() {
        // The query result is copied into a list before deleting, so the deletions do not act on
        // the collection being iterated; settings are copied the same way.
        Collection<DocumentNumberingState> states = Lists.newArrayList(
                TypedCriteria.forClass(DocumentNumberingState.class).list()
        );

        for (DocumentNumberingState state : states) {
            state.delete();
        }

        Collection<DocumentNumberingSettings> settings = Lists.newArrayList(
                entityManager.getAll(DocumentNumberingSettings.class)
        );

        for (DocumentNumberingSettings setting : settings) {
            entityManager.delete(setting);
        }
    }

    @Override
    public @NotNull DocumentNumberingSettings getSettingsWithInheritance(@NotNull DocumentType documentType,
                                                                         @NotNull CorporatedEntity corporatedEntity) {
        // Maps.uniqueIndex throws IllegalArgumentException if two not-deleted settings of this
        // type belong to the same corporated entity.
        final Map<Guid, DocumentNumberingSettings> corporatedEntityIdIndex = indexSettingsByCorporatedEntityId(documentType);

        DocumentNumberingSettings result = null;

        //  Ищем сначала в текущем объекте, если не нашли то у родительского
        for (CorporatedEntity currentCorporatedEntity = corporatedEntity; currentCorporatedEntity != null; currentCorporatedEntity = currentCorporatedEntity.getParent()) {
            // Example: a department with no settings of its own, whose parent has them, gets the
            // parent's settings; the nearest ancestor wins because the loop breaks on the first
            // hit.
            if (corporatedEntityIdIndex.containsKey(currentCorporatedEntity.getId())) {
                result = corporatedEntityIdIndex.get(currentCorporatedEntity.getId());
                break;
            }
        }

        // If nothing is found anywhere up the chain, defaults are built for the corporation rather
        // than for the requested entity.
        final DocumentNumberingSettings settings = result != null
                ? result
                : createDefaultSettings(documentType, CorporationService.getCorporation());
        return settings;
    }

    @Override
    public @NotNull DocumentNumberingSettings getOrCreateSettings(@NotNull DocumentType documentType,
                                                                  @NotNull CorporatedEntity corporatedEntity) {
        final Guid corporatedEntityId = corporatedEntity.getId();
        // Unlike getSettingsWithInheritance, only an exact match on the given entity counts;
        // parents are not consulted, and the first match in iteration order is returned.
        for (DocumentNumberingSettings settings : entityManager.getAllNotDeletedCopy(DocumentNumberingSettings.class)) {
            if (settings.getDocumentType() == documentType &&
                    settings.getCorporatedEntity().getId().equals(corporatedEntityId)) {
                return settings;
            }
        }

        // Here defaults are created for the requested entity itself.
        return createDefaultSettings(documentType, corporatedEntity);
    }

    private Map<Guid, DocumentNumberingSettings> indexSettingsByCorporatedEntityId(DocumentType documentType) {
        // Filtering by type first means the corporated entity id only has to be unique within one
        // document type.
        final Predicate<DocumentNumberingSettings> predicate = numberingSettings -> numberingSettings.getDocumentType() == documentType;
        Collection<DocumentNumberingSettings> settings = Collections2.filter(
                entityManager.getAllNotDeletedCopy(DocumentNumberingSettings.class),
                predicate
        );
        return Maps.uniqueIndex(
                settings,
                setting -> setting.getCorporatedEntity().getId()
        );
    }

    /**
     * Applies number changes to the registry immediately and records them, so afterCompletion can
     * reverse them.
     */
    private class DocumentsListener
            implements ObjectEventListener<AbstractDocument>, Synchronization {

        @Override
        public void onCreated(AbstractDocument entity) {
            if (entity != null) {
                register(entity, true);
                // register gets true on creation and false in onUpdated; the number is then logged
                // as added, which cancels a matching pending removal.
                getTxLocalRegisterChanges().add(entity.getType(), entity.getDocumentNumber());
            }
        }

        @Override
        public void onUpdating(AbstractDocument entity) {
            // An update first withdraws the document's old number, and onUpdated later registers
            // the new one. Example: changing number 5 to 6 logs removed {5} and added {6}; if the
            // number stays 5, the add cancels the removal and nothing is left to undo.
            onDeleted(entity);
        }

        @Override
        public void onUpdated(AbstractDocument entity) {
            if (entity != null) {
                register(entity, false);
                getTxLocalRegisterChanges().add(entity.getType(), entity.getDocumentNumber());
            }
        }

        @Override
        public void onDeleted(AbstractDocument entity) {
            if (entity != null) {
                unregister(entity);
                // The number is logged as removed unless it was added earlier in this transaction,
                // in which case the two cancel out.
                getTxLocalRegisterChanges().remove(entity.getType(), entity.getDocumentNumber());
            }
        }

        @Override
        public void onUnloading(AbstractDocument entity) {

        }

        @Override
        public void onUnloaded(AbstractDocument entity) {

        }

        @Override
        public void beforeCompletion() {

        }

        @Override
        public void afterCompletion(int status) {
            // If the transaction was not committed, undo the in-memory number registrations made inside it
            if (status != Status.STATUS_COMMITTED && wasChangesInTx()) {
                // Added numbers are unregistered and removed numbers registered again, each with
                // its multiset count; the year is always DateUtils.currentYear(), not the year of
                // the documents themselves.
                NumberChanges changes = getTxLocalRegisterChanges();
                for (Map.Entry<DocumentType, Multiset<String>> entry : changes.added.entrySet()) {
                    DocumentType type = entry.getKey();
                    Multiset<String> numbers = entry.getValue();
                    for (String number : numbers.elementSet()) {
                        unregister(type, DateUtils.currentYear(), number, numbers.count(number));
                    }
                }

                for (Map.Entry<DocumentType, Multiset<String>> entry : changes.removed.entrySet()) {
                    DocumentType type = entry.getKey();
                    Multiset<String> numbers = entry.getValue();
                    for (String number : numbers.elementSet()) {
                        register(type, DateUtils.currentYear(), number, numbers.count(number));
                    }
                }
            }
            // Runs for every outcome, including commit, so the next transaction starts with no
            // log.
            txLocalRegisterChanges.remove();
        }
    }

    /**
     * Holds the net per-type number additions and removals within one transaction; an add and a
     * remove of the same number cancel each other, so only the balance remains.
     */
    @NotThreadSafe
    private static class NumberChanges {

        /**
         * Multisets keep duplicates, so a number added twice needs two removals to cancel.
         */
        private final EnumMap<DocumentType, Multiset<String>> added = new EnumMap<>(DocumentType.class);
        private final EnumMap<DocumentType, Multiset<String>> removed = new EnumMap<>(DocumentType.class);

        void add(DocumentType type, String number) {
            final Multiset<String> removedNumbers = getRemoved(type);
            if (removedNumbers.contains(number)) {
                // Multiset.remove drops a single occurrence, so two pending removals of the same
                // number need two adds to clear.
                removedNumbers.remove(number);
            } else {
                getAdded(type).add(number);
            }
        }

        void remove(DocumentType type, String number) {
            final Multiset<String> addedNumbers = getAdded(type);
            if (addedNumbers.contains(number)) {
                addedNumbers.remove(number);
            } else {
                getRemoved(type).add(number);
            }
        }

        Multiset<String> getAdded(DocumentType type) {
            return getMultiset(added, type);
        }

        Multiset<String> getRemoved(DocumentType type) {
            return getMultiset(removed, type);
        }

        private static Multiset<String> getMultiset(EnumMap<DocumentType, Multiset<String>> map,
                                                    DocumentType type) {
            // Creates and stores an empty multiset on first access, so the getters never return
            // null but can leave empty entries in the map.
            Multiset<String> result = map.get(type);
            if (result == null) {
                result = HashMultiset.create();
                map.put(type, result);
            }
            return result;
        }
    }
}
