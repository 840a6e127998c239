/*
 * Gives persistent documents a posting lifecycle. Subclasses implement doUndoProcess and either
 * doProcess or doProcessPartially, and this class decides when to call them. On save,
 * processSaveOrUpdate compares the stored version loaded through EntityManager with this instance.
 * It then chooses between posting, undoing, a full repost, or a partial repost of only the changed
 * items. A partial repost builds a DocumentReprocessItemSet by matching items by id, then undoes
 * and posts its two halves in that order. Forced delete and merge wrap their undo and post steps
 * in a StoreSessionAccessor update, opening and closing a session only when none was already open.
 */
package resto.back.documents;

import com.google.common.base.Objects;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Абстрактный документ с поддержкой жизненного цикла (проведение/отмена проведения).
 */
@MappedSuperclass @Access(AccessType.FIELD)
public abstract class ProcessableDocument<T extends Entity & DocumentItem> extends AbstractDocument<T> {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    protected ProcessableDocument() {
    }

    protected ProcessableDocument(@NotNull String documentNumber, @NotNull Date dateIncoming) {
        this(Guid.next(), documentNumber, dateIncoming);
    }

    protected ProcessableDocument(@NotNull Guid guid, @NotNull String documentNumber, @NotNull Date dateIncoming) {
        super(guid, documentNumber, dateIncoming);
    }

    /**
     * Выполнение проведения документа для всех его элементов.
     */
    protected void doProcess() {
        // Posts every item through the partial hook, so a subclass that overrides only
        // doProcessPartially gets full posting too; if neither is overridden, this throws
        // UnsupportedOperationException.
        doProcessPartially(getItems());
    }

    /**
     * Выполнение проведения документа для заданных элементов (частично).
     *
     * @param itemsToProcess проводимые позиции
     */
    protected void doProcessPartially(Collection<T> itemsToProcess) {
        throw new UnsupportedOperationException("Partial processing is not implemented");
    }

    /**
     * Полная отмена проведения документа.
     */
    protected abstract void doUndoProcess();

    /**
     * Отмена проведения документа для заданных элементов (частично).
     *
     * @param itemsToUnprocess позиции, проведение которых отменяется
     */
    protected void doUndoProcessPartially(Collection<T> itemsToUnprocess) {
        throw new UnsupportedOperationException("Partial processing is not implemented");
    }

    /**
     * Альтернативное (частичное) перепроведение документа.
     * <p/>
     * Отменяет проведение и заново проводит только позиции из переданного набора, после чего
     * документ получает статус проведенного.
     */
    public void reprocessPartially(DocumentReprocessItemSet<T> reprocessItemSet) {
        updating();
        // Undo runs before posting, so changed items are first reversed with their old values and
        // then posted with the new ones; the status becomes PROCESSED only after both steps,
        // between the updating() and update() calls.
        doUndoProcessPartially(reprocessItemSet.getItemsToUnprocess());
        doProcessPartially(reprocessItemSet.getItemsToProcess());
        setStatus(DocumentStatus.PROCESSED);
        update();
    }

    /**
     * Призвано определить - поддерживает ли документ частичное перепроведение.
     * <p/>
     * Должно возвращать <code>true</code>, если данный документ поддерживает процедуру
     * {@link #doProcessPartially(Collection)}.
     *
     * @param oldDocument старый документ
     * @return true/false - поддерживается/нет
     */
    protected boolean isPartialReprocessingSupported(ProcessableDocument<T> oldDocument) {
        // The false default makes processSaveOrUpdate take the full undo-and-repost path unless a
        // subclass overrides this.
        return false;
    }

    /**
     * Должен возвращать true, если две позиции документа эквивалентны и их перепроведение не требуется.
     * <p/>
     * Используется при частичном перепроведении, когда и старая версия документа в БД, и новая сохраняемая
     * версия проведены.
     * <p/>
     * Настоящий метод и метод {@link #isPartialReprocessingSupported(ProcessableDocument)}
     * в таких ситуациях позволяют не отменяя проведение всего документа перепровести только изменившиеся позиции.
     *
     * @param item    новая позиция
     * @param oldItem старая позиция
     * @return true/false - одинакова/нет
     */
    protected boolean areItemsEquivalent(T item, T oldItem) {
        // With the false default, every item present in both versions counts as changed and is
        // reposted.
        return false;
    }

    /**
     * Проверка на равенство заголовков (дата, номер, концепция) старого документа и этого нового,
     * предназначенного для сохранения в БД.
     *
     * @param oldDocument старый документ
     * @return true/false - одинаковы/нет
     * @see #areItemsEquivalent(DocumentItem, DocumentItem)
     */
    protected boolean areDocumentHeadersEqual(ProcessableDocument<T> oldDocument) {
        // Dates go through DateUtils.areEqual, while number and conception use Guava's
        // null-tolerant Objects.equal, so two nulls count as equal.
        return DateUtils.areEqual(getDateIncoming(), oldDocument.getDateIncoming()) &&
               Objects.equal(getDocumentNumber(), oldDocument.getDocumentNumber()) &&
               Objects.equal(getConception(), oldDocument.getConception());
    }

    /**
     * Отменяет проведение документа и затем выполняет удаление через {@code super.delete()}.
     */
    @Override
    public void delete() {
        // Undo runs here whatever the current status is, before the base deletion.
        doUndoProcess();
        super.delete();
    }

    @Override
    protected void forcedDelete() {
        // Remembers whether a store session was already open, so the finally block closes only a
        // session this method began and leaves a caller's session open.
        boolean opened = RestoServiceLocator.get(StoreSessionAccessor.class).isOpened();
        try {
            if (!opened) {
                RestoServiceLocator.get(StoreSessionAccessor.class).beginUpdate();
            }
            // не отменяем проведение, если документ не проведен
            if (status == DocumentStatus.PROCESSED) {
                doUndoProcess();
            }
            super.forcedDelete();
            RestoServiceLocator.get(StoreSessionAccessor.class).endUpdate();
        } finally {
            if (!opened) {
                RestoServiceLocator.get(StoreSessionAccessor.class).close();
            }
        }
    }

    @Override
    protected void forcedMerge() {
        boolean opened = RestoServiceLocator.get(StoreSessionAccessor.class).isOpened();
        try {
            if (!opened) {
                RestoServiceLocator.get(StoreSessionAccessor.class).beginUpdate();
            }
            // The status is read once before the merge, and the same flag drives both the undo and
            // the repost, so the document is reposted exactly when it was undone.
            boolean processed = status == DocumentStatus.PROCESSED;
            // отменяем проведение перед слиянием
            if (processed) {
                doUndoProcess();
            }
            super.forcedMerge();
            // проводим заново после слияния
            if (processed) {
                doProcess();
            }
            RestoServiceLocator.get(StoreSessionAccessor.class).endUpdate();
        } finally {
            if (!opened) {
                RestoServiceLocator.get(StoreSessionAccessor.class).close();
            }
        }
    }

    /**
     * Осуществление полного или частичного перепроведения документа.
     * <p/>
     * Используется, когда и старая версия документа в БД, и новая сохраняемая версия проведены.
     */
    protected void doReprocess(ProcessableDocument<T> oldDocument) {
        // When the item set is not empty, only the differing items are reposted; an empty set
        // falls back to a full undo followed by a full post.
        DocumentReprocessItemSet<T> itemSet = getPartiallyReprocessItemSet(oldDocument);
        if (!itemSet.isEmpty()) {
            reprocessPartially(itemSet);
        } else {
            doUndoProcess();
            doProcess();
        }
    }

    /**
     * Возвращает набор строк для обработки при альтернативном перепроведении.
     * Вызывается только если {@link #isPartialReprocessingSupported(ProcessableDocument)}
     * возвращает <code>true</code>.
     *
     * @return набор строк, которые следует проводить вновь или отменить проведение
     */
    protected DocumentReprocessItemSet<T> getPartiallyReprocessItemSet(ProcessableDocument<T> oldDocument) {
        // Example: old items A, B, C and new items A (equivalent), B' (changed, same id as B) and
        // D give itemsToUnprocess {B, C} and itemsToProcess {B', D}; the linked sets keep
        // old-document order for the first loop's entries and then append added items in
        // new-document order.
        final Map<Guid, T> newItems = getIdToItemMap();

        final Set<T> itemsToUnprocess = new LinkedHashSet<T>();
        final Set<T> itemsToProcess = new LinkedHashSet<T>(getItems().size());

        // проверка позиций
        for (T oldItem : oldDocument.getItems()) {
            T newItem = newItems.get(oldItem.getId());
            if (newItem == null) {
                itemsToUnprocess.add(oldItem);	// удалена из документа
            } else if (!areItemsEquivalent(newItem, oldItem)) {
                itemsToUnprocess.add(oldItem);	// отменяем проведение
                itemsToProcess.add(newItem);		// проводим вновь
            }
        }
        // поиск добавленных позиций
        Map<Guid, T> oldItems = oldDocument.getIdToItemMap();
        // An item whose id is absent from the old document is new and only needs posting; items
        // present in both versions were already handled by the first loop.
        for (T item : getItems()) {
            T oldItem = oldItems.get(item.getId());
            if (oldItem == null) {
                itemsToProcess.add(item);	// добавлена в документ
            }
        }

        return DocumentReprocessItemSet.newInstanceNoCopy(itemsToUnprocess, itemsToProcess);
    }

    /**
     * Сохраняет и проводит документ.
     */
    public void saveAndProcess(@Nullable User user, @Nullable Date date) {
        // Differs from saveAndUndoProcess only in the target status passed on: PROCESSED here, NEW
        // there.
        saveWithStatus(DocumentStatus.PROCESSED, user, date);
    }

    /**
     * Сохраняет документ с отменой проведения
     */
    public void saveAndUndoProcess(User user, Date date) {
        saveWithStatus(DocumentStatus.NEW, user, date);
    }

    /**
     * Сохранение или обновление документа с учетом его текущего состояния, выполнение проведения, отмены проведения или перепроведения.
     */
    @Override
    protected void processSaveOrUpdate() {
        super.processSaveOrUpdate();
        
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Loads the stored version with the same id; a null result means there is no stored
        // version, so the branches below treat it like an unposted one.
        ProcessableDocument<T> oldProcessableDocument = entityManager.get(TypesUtil.<ProcessableDocument<T>>getDataClass(this), getId());
        // If the entity manager returns this very instance, the old and new states cannot be told
        // apart; this is only logged, and the partial-repost branch below is skipped because it
        // needs a distinct old object.
        if (oldProcessableDocument != null && this == oldProcessableDocument) {
            RestoException exception = RestoException.format("Attempt to save document without copy: %s", this);
            LOG.warn.messageOnly(exception);
            LOG.trace.stacktrace(exception);
        }
        
        // старая версия документа проведена
        if (oldProcessableDocument != null && oldProcessableDocument.getStatus() == DocumentStatus.PROCESSED) {
            // новый документ проведен
            if (status == DocumentStatus.PROCESSED)
                // пытаемся сделать перепроведение только для измененных позиций
                if (oldProcessableDocument != this && isPartialReprocessingSupported(oldProcessableDocument))
                    doReprocess(oldProcessableDocument);
                else {
                    // Reached when the old version is this same object or partial reposting is
                    // unsupported. When the new status is not PROCESSED, the undo is called on the
                    // old version instead, so the items that were actually posted are reversed. An
                    // unposted or absent old version leads to doProcess or doUndoProcess on this
                    // instance.
                    doUndoProcess();
                    // проводим документ
                    doProcess();
                }
            else
                oldProcessableDocument.doUndoProcess();
        } else if (status == DocumentStatus.PROCESSED)
            // проводим не проведенный
            doProcess();
        else
            doUndoProcess();
        
        // This runs after the posting decision, and a DELETED status is never PROCESSED, so the
        // document has already gone through an undo when the processDeletion hook is called.
        if (status == DocumentStatus.DELETED)
            processDeletion();
    }

    /**
     * Empty by default; a subclass can override it to act on documents saved with DELETED status.
     */
    protected void processDeletion() {
    }
}
