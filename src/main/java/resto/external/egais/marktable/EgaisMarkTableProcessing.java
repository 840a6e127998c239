/*
 * Maintains the table of EGAIS alcohol mark records by turning documents into dated items and
 * removing the items a document created. processMarks writes one item per mark, with a count flag
 * and a volume change in millilitres, and updates the mark's state (alc code, first partial
 * write-off). The unprocess methods delete items and partial write-off records by document id. The
 * boundary methods write mark-less items for bRegIds that a store balance no longer mentions.
 * reprocessLocalAllDocuments rebuilds the whole table: it wipes every item from the period start
 * and replays all documents in processing order inside one transaction, and processLocalIfEmpty
 * triggers that rebuild only when the table is empty but other data says it should not be.
 */
package resto.external.egais.marktable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSessionImpl;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.EgaisIntConstants;
import resto.external.egais.dao.LoadedEgaisBalanceDocumentsDao;
import resto.external.egais.dao.LoadedEgaisMarkFirstPartialWriteoffInfoDao;
import resto.external.egais.dao.LoadedEgaisProductEntitiesDao;
import resto.external.egais.dao.LoadedEgaisReplyFormsDao;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisVolumeItem;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentItem;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.service.EgaisDocumentsService;
import resto.rpc.NotTransacted;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Обработка таблицы алко-марок ЕГАИС по документам.
 */
public class EgaisMarkTableProcessing {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Document types that reprocessLocalAllDocuments drops before replaying, so they never add or
     * remove items during a rebuild.
     */
    private static final Set<EgaisDocumentTypes> MARKS_NOT_AFFECTED_DOCTYPES =
            EnumSet.of(EgaisDocumentTypes.EGAIS_QUERY_FORM_A,
                       EgaisDocumentTypes.EGAIS_QUERY_ORGANIZATION,
                       EgaisDocumentTypes.EGAIS_QUERY_PRODUCT);

    /**
     * Collaborators are fixed by the constructor and used by every method; the loaded DAOs give
     * the item, partial write-off, product, reply form and balance data that the calculations
     * below read and write.
     */
    @NotNull
    private EntityManager em;
    @NotNull
    private EgaisMarkTable markTable;
    @NotNull
    private LoadedEgaisMarkTableItemsDao loadedItemsDao;
    @NotNull
    private LoadedEgaisMarkFirstPartialWriteoffInfoDao loadedPartialWriteoffsDao;
    @NotNull
    private LoadedEgaisProductEntitiesDao loadedEgaisProductEntitiesDao;
    @NotNull
    private LoadedEgaisReplyFormsDao replyFormsDao;
    @NotNull
    private LoadedEgaisBalanceDocumentsDao balanceDocumentsDao;

    /**
     * Only stores the collaborators; nothing is loaded or checked here, so the instance can be
     * built before any transaction exists.
     */
    public EgaisMarkTableProcessing(@NotNull EntityManager em,
                                    @NotNull EgaisMarkTable markTable,
                                    @NotNull LoadedEgaisMarkTableItemsDao loadedItemsDao,
                                    @NotNull LoadedEgaisMarkFirstPartialWriteoffInfoDao loadedPartialWriteoffsDao,
                                    @NotNull LoadedEgaisProductEntitiesDao loadedEgaisProductEntitiesDao,
                                    @NotNull LoadedEgaisReplyFormsDao replyFormsDao,
                                    @NotNull LoadedEgaisBalanceDocumentsDao balanceDocumentsDao) {
        this.em = em;
        this.markTable = markTable;
        this.loadedItemsDao = loadedItemsDao;
        this.loadedPartialWriteoffsDao = loadedPartialWriteoffsDao;
        this.loadedEgaisProductEntitiesDao = loadedEgaisProductEntitiesDao;
        this.replyFormsDao = replyFormsDao;
        this.balanceDocumentsDao = balanceDocumentsDao;

    }

    @NotTransacted
    public void processLocalIfEmpty() {
        // The emptiness check runs in its own transaction and only returns a flag, so the rebuild
        // below, which opens its own sessions and transaction, starts after this one has ended.
        final boolean shouldReprocess = em.<Boolean>callTransacted(() -> {
            // A non-empty table ends the check at once; the other tables are read only when no
            // item exists at all.
            final boolean isEmptyItems = loadedItemsDao.getAllKeys().isEmpty();
            if (!isEmptyItems) {
                LOG.info("EgaisMarkTableItem is not empty");
                return false;
            }
            LOG.info("EgaisMarkTableItem is empty, checking other tables, including invoices...");

            // A mark state with a positive mark count shows that marks were processed before, so
            // an empty item table means the items were lost and must be rebuilt.
            final boolean areStatesPresent = em.getAll(EgaisMarkState.class).stream()
                    .anyMatch(s -> s.getMarkCount() > 0);
            if (areStatesPresent) {
                LOG.info("EgaisMarkTableItem is not expected to be empty: EgaisMarkState has processed marks");
                return true;
            }
            // Only invoices that are not deleted, have an accountable status and are CONFIRMED
            // count; one item with a non-empty marks-by-box collection is enough to demand a
            // rebuild.
            final boolean areInvoiceMarksPresent = em.getAll(EgaisIncomingInvoice.class).stream()
                    .filter(invoice -> !invoice.isDeleted() && invoice.getStatus().isAccountable() &&
                            invoice.getConfirmStatus() == EgaisIncomingInvoiceConfirmStatus.CONFIRMED)
                    .flatMap(invoice -> invoice.getItems().stream())
                    .anyMatch(item -> CollectionUtils.isNotEmpty(item.getMarksByBox()));
            if (areInvoiceMarksPresent) {
                LOG.info("EgaisMarkTableItem is not expected to be empty: EgaisIncomingInvoice has processed marks");
                return true;
            }
            LOG.info("EgaisMarkTableItem is empty as expected");
            return false;
        });

        // The rebuild runs outside the check's transaction; when neither states nor invoice marks
        // are found, the empty table is left as it is.
        if (shouldReprocess) {
            LOG.info("EgaisMarkTableItem is not expected to be empty, recreating...");
            reprocessLocalAllDocuments();
            LOG.info("EgaisMarkTableItem recreated");
        }
   }

    @NotTransacted
    public void reprocessLocalAllDocuments() {
        // The period start is DateUtils.MIN_DATE, so the rebuild covers the full document history.
        final Date periodStart = getPeriodStartDate();
        // Documents are loaded in a Hibernate session up to MAX_DATE; deleted ones, ones with no
        // FIFO date, ones not strictly after the period start and the excluded query types are
        // dropped before sorting.
        final List<EgaisAbstractDocument<?>> unsortedDocuments = HibernateSession.exec(() ->
                EgaisDocumentsService.getEgaisDocumentsImpl(periodStart,
                                                            DateUtils.MAX_DATE,
                                                            true,
                                                            null,
                                                            null).stream()
                        .filter(d -> !d.isDeleted())
                        .filter(d -> d.getDateEffectiveForFifo() != null &&
                                     d.getDateEffectiveForFifo().after(periodStart))
                        .filter(d -> !MARKS_NOT_AFFECTED_DOCTYPES.contains(d.getType()))
                        .collect(Collectors.toList()));
        // Replay order matters because each document's marks are computed from the state left by
        // earlier ones, so the list is sorted by PROCESSING_ORDER rather than kept in load order.
        final List<EgaisAbstractDocument<?>> documents =
                CollectionsUtil.sortCopy(EgaisAbstractDocument.PROCESSING_ORDER, unsortedDocuments);

        // Deleting the old items and replaying every document share one transaction, so a failure
        // part way does not commit a half-built table.
        em.runTransacted(() -> {
            // The items are copied into a TreeMap first, so the loop walks a snapshot that the
            // deletions through markTable cannot change.
            final Map<EgaisMarkTableItemKey, EgaisMarkTableItem> markItems =
                    new TreeMap<>(markTable.getAllByDate(HibernateUtil.roundDateStrict(periodStart)));
            LOG.debug.format("Unprocessing all egais documents in server period: %d items",
                             markItems.size());
            markItems.values().forEach(i -> markTable.deleteItem(i.getId(), false));

            final int total = documents.size();
            final AtomicInteger counter = new AtomicInteger(0);
            LOG.debug.format("Processing all egais documents in server period: %d total", total);
            // Each document rebuilds its own items through reprocessLocal, which reaches back into
            // this class; progress is logged every 25 documents, e.g. at 25, 50 and 75 of 80.
            documents.forEach(d -> {
                LOG.trace.format("Processing marks: %s", d);
                d.reprocessLocal();
                int count = counter.incrementAndGet();
                if (count % 25 == 0) {
                    LOG.debug.format("Processing all egais documents: %d of %d...", count, total);
                }
            });
            LOG.debug("Processing all egais documents... done");
            LOG.debug("Total processed document types:");
            // Counts documents per type by merging 1s with Integer::sum, e.g. three invoices and
            // one balance log as two lines, "x 3" and "x 1".
            documents.stream()
                    .collect(Collectors.toMap(EgaisAbstractDocument::getType, doc -> 1, Integer::sum))
                    .forEach((key, value) -> LOG.debug.format("%s x %d", key, value));
        });
    }

    //////////////
    // УДАЛЕНИЕ //
    //////////////

    public void unprocessMarks(@NotNull final EgaisAbstractDocument<?> document) {
        // A document with no FIFO date is logged and skipped; isInPeriod always returns true, so
        // the null date is the only case that reaches the warning.
        final Date dateIncoming = document.getDateEffectiveForFifo();
        if (dateIncoming == null || !isInPeriod(dateIncoming)) {
            LOG.warn.format("Cannot unprocess document before open period, ignoring: %s", document);

        } else {
            // The items are copied before the loop so that deleting through markTable does not
            // touch the list being iterated; every item and every partial write-off record of the
            // document is removed.
            final List<EgaisMarkTableItem> items = new ArrayList<>(loadedItemsDao.getAllByDocumentId(document.getId()));

            for (final EgaisMarkTableItem item : items) {
                markTable.deleteItem(item.getId(), false);
            }

            final List<EgaisMarkFirstPartialWriteoffInfo> allPartialWriteoffInfos =
                    loadedPartialWriteoffsDao.getAllInfosByDocumentId(document.getId());
            for (EgaisMarkFirstPartialWriteoffInfo partialWriteoffInfo : allPartialWriteoffInfos) {
                partialWriteoffInfo.delete();
            }
        }
    }

    /**
     * Removes only the items and partial write-off records of this document whose key is built
     * from the document's RAR id, the given bRegId and one of the given marks; the document's
     * other marks stay.
     */
    public void unprocessMarks(@NotNull final String bRegId,
                               @NotNull final Collection<EgaisMark> marks,
                               @NotNull final EgaisAbstractDocument<?> document) {
        final Date dateIncoming = document.getDateEffectiveForFifo();
        if (dateIncoming == null || !isInPeriod(dateIncoming)) {
            LOG.warn.format("Cannot unprocess document before open period, ignoring: %s", document);

        } else {
            final List<EgaisMarkTableItem> items = new ArrayList<>(loadedItemsDao.getAllByDocumentId(document.getId()));

            // Keys go into a set, so duplicate marks in the input collapse and each matching item
            // is deleted once.
            final Set<EgaisMarkTableItemKey> keysToDelete = marks.stream()
                    .map(mark -> new EgaisMarkTableItemKey(document.getSourceRarId(), bRegId, mark))
                    .collect(Collectors.toSet());

            for (final EgaisMarkTableItem item : items) {
                if (keysToDelete.contains(item.getKey())) {
                    markTable.deleteItem(item.getId(), false);
                }
            }

            final List<EgaisMarkFirstPartialWriteoffInfo> allPartialWriteoffInfos =
                    loadedPartialWriteoffsDao.getAllInfosByDocumentId(document.getId());
            for (EgaisMarkFirstPartialWriteoffInfo partialWriteoffInfo : allPartialWriteoffInfos) {
                if (keysToDelete.contains(partialWriteoffInfo.getKey())) {
                    partialWriteoffInfo.delete();
                }
            }
        }
    }

    /**
     * Deletes the single item found for this key, document and document item, if any; nothing
     * happens when no such item exists.
     */
    public void unprocessMarkBoundary(@NotNull EgaisMarkTableItemKey keyToDelete,
                                      @NotNull final Guid documentId,
                                      @NotNull final Guid documentItemId) {
        final EgaisMarkTableItem oldItem = loadedItemsDao.getByDocumentId(keyToDelete, documentId, documentItemId);
        if (oldItem != null) {
            markTable.deleteItem(oldItem.getId(), true);
        }
    }

    /////////////
    // ДОБАВЛЕНИЕ //
    /////////////

    public void processMarks(final boolean present,
                             @NotNull final String bRegId,
                             @NotNull final Collection<EgaisMark> marks,
                             @NotNull final EgaisAbstractDocument<?> document,
                             @NotNull final EgaisAbstractDocumentItem documentItem) {
        // An empty mark collection returns before any date check or logging.
        if (marks.isEmpty()) {
            return;
        }

        final Date dateIncoming = document.getDateEffectiveForFifo();
        if (dateIncoming == null || !isInPeriod(dateIncoming)) {
            LOG.warn.format("Cannot process document before open period, ignoring: %s", document);

        } else {
            // A present mark stays valid up to MAX_DATE; a write-off item expires
            // MAX_MARK_KEEP_DAYS days after the document date.
            final Date dateToLimit = present
                    ? DateUtils.MAX_DATE
                    : DateUtils.toDate(DateUtils.toLocalDate(dateIncoming)
                                               .plusDays(EgaisIntConstants.MAX_MARK_KEEP_DAYS.getValue()));
            // Only EgaisVolumeItem items carry a volume in millilitres; for other items the volume
            // is null and the mark is treated as a whole bottle.
            final Integer volume;
            if (documentItem instanceof EgaisVolumeItem) {
                volume = ((EgaisVolumeItem)documentItem).getVolume();
            } else {
                volume = null;
            }
            final boolean isMarkBalanceDocument = document.getType() == EgaisDocumentTypes.EGAIS_MARK_BALANCE_QUERY;

            for (EgaisMark mark : marks) {
                final EgaisMarkTableItemKey key = new EgaisMarkTableItemKey(document.getSourceRarId(),
                                                                            bRegId,
                                                                            mark);

                // The alc code from the reply form for bRegId is the same for every mark in the
                // loop; it serves as a fallback for the capacity lookup and for filling a state's
                // missing alc code.
                final String alcCodeByBRegId = replyFormsDao.getAlcCodeByBRegId(bRegId);
                // The mark's previous state, looked up by RAR id and mark, supplies the remaining
                // volume and the alc code; without a mark no state is read.
                final EgaisMarkState lastState = key.getEgaisMark() == null
                        ? null
                        : loadedItemsDao.tryGetEgaisMarkState(document.getSourceRarId(), key.getEgaisMark());

                // объём тары в литрах, ниже переводится в мл
                BigDecimal capacityLiters = documentItem.getProductInfo().getCapacity();
                // Capacity falls back in order: the document's product info, then the product
                // entity found by the state's alc code or, failing that, the reply form's alc
                // code, then one litre.
                if (DecimalUtils.isNullOrZero(capacityLiters)) {
                    // объём не указан в документе - берём из справочника продукции по алкокоду
                    final String alcCode = (lastState == null || lastState.getAlcCode() == null)
                            ? alcCodeByBRegId
                            : lastState.getAlcCode();
                    if (alcCode != null) {
                        final EgaisProductEntity egaisProductEntity = loadedEgaisProductEntitiesDao.getByAlcCode(alcCode);
                        if (egaisProductEntity != null && egaisProductEntity.getProductInfoV2() != null) {
                            capacityLiters = egaisProductEntity.getProductInfoV2().getCapacity();
                        }
                    }
                }
                if (DecimalUtils.isNullOrZero(capacityLiters)) {
                    capacityLiters = BigDecimal.ONE;
                }

                // Litres become whole millilitres with the fraction cut off, e.g. 0.75 gives 750
                // and 0.3335 gives 333.
                final int capacityMl = capacityLiters
                        .multiply(BigDecimal.valueOf(1000))
                        .intValue();

                // учитывается ли марка в остатке
                final boolean counts;
                // изменение объёма в мл; null - позиция без объёма
                Integer volumeDelta;
                // A present mark always counts. For a mark balance the delta moves the remaining
                // volume to the reported one: with capacity 750 and no known remainder, volume 500
                // gives -250; with remainder 600, volume 500 gives -100 and no volume gives +150,
                // which restores a full bottle. Other documents use the volume itself as the
                // delta.
                if (present) {
                    counts = true;
                    if (isMarkBalanceDocument) {
                        if (lastState == null || lastState.getVolumeRemained() == null) {
                            if (volume == null) {
                                volumeDelta = null;
                            } else {
                                volumeDelta = volume - capacityMl;
                            }
                        } else {
                            final Integer oldRemained = lastState.getVolumeRemained();
                            if (volume == null) {
                                volumeDelta = capacityMl - oldRemained;
                            } else {
                                volumeDelta = volume - oldRemained;
                            }
                        }
                    } else {
                        volumeDelta = volume;
                    }

                } else {
                    // A write-off without volume takes the whole mark out (count 0, null delta).
                    // With volume the delta is negative and the mark still counts while something
                    // remains: capacity 750 and volume 100 leave 650 and count 1, while remainder
                    // 100 and volume 100 leave 0 and count 0.
                    if (volume == null) {
                        volumeDelta = null;
                        counts = false;
                    } else {
                        int newRemained;
                        volumeDelta = -volume;

                        if (lastState == null || lastState.getVolumeRemained() == null) {
                            newRemained = capacityMl - volume;
                        } else {
                            final Integer oldRemained = lastState.getVolumeRemained();
                            newRemained = oldRemained - volume;
                        }
                        counts = newRemained > 0;
                    }
                }

                // The item found for this key and date is merged only when it starts on exactly
                // the document date, so earlier records never add to this delta.
                @SuppressWarnings("unchecked")
                final EgaisMarkTableItem existingItem =
                        markTable.getByDate(key, document.getDateEffectiveForFifo());
                // на ту же дату уже есть запись с объёмом - складываем дельты
                if (existingItem != null &&
                    DateUtils.areEqual(existingItem.getDateFrom(), document.getDateEffectiveForFifo())) {
                    // Same-day deltas add up, e.g. an existing -100 and a new -50 give -150; an
                    // existing delta fills a null new one, and an existing null delta leaves the
                    // new value as it is.
                    if (existingItem.getDeltaVolume() != null) {
                        if (volumeDelta == null) {
                            // дельты не было, ставим из существующей
                            volumeDelta = existingItem.getDeltaVolume();
                        } else {
                            // складываем с новой
                            volumeDelta = volumeDelta + existingItem.getDeltaVolume();
                        }
                    }
                }

                // The new item carries a fresh Guid, starts on the document date, and holds the
                // count flag as 1 or 0, the merged delta and the document and item references for
                // later unprocessing.
                EgaisMarkTableItem item = new EgaisMarkTableItem(Guid.next(),
                                                                 document.getDateEffectiveForFifo(),
                                                                 key,
                                                                 dateToLimit,
                                                                 counts ? 1 : 0,
                                                                 volumeDelta,
                                                                 document.getType(),
                                                                 document.getId(),
                                                                 documentItem.getId(),
                                                                 StringUtils.trimToEmpty(document.getDocumentNumber()),
                                                                 documentItem.getNum(),
                                                                 document.getDocumentRegId());

                markTable.insertItem(item, true);

                // запоминаем первое частичное списание марки
                if (volumeDelta != null && volumeDelta < 0) {
                    final EgaisMarkFirstPartialWriteoffInfoKey partialWriteoffInfoKey =
                            new EgaisMarkFirstPartialWriteoffInfoKey(key.getSourceRarId(), key.getbRegId(), key.getEgaisMark());
                    final EgaisMarkFirstPartialWriteoffInfo partialWriteoffInfo =
                            new EgaisMarkFirstPartialWriteoffInfo(partialWriteoffInfoKey,
                                    document.getType(),
                                    document.getId(),
                                    documentItem.getId());
                    loadedPartialWriteoffsDao.saveIfFirstWriteoff(partialWriteoffInfo);
                }

                // A mark with no state before the insert is looked up again afterwards; if a state
                // now exists without an alc code, it gets the code from the document's product
                // info.
                if (lastState == null) {
                    final EgaisMarkState newlyCreatedState =
                            loadedItemsDao.tryGetEgaisMarkState(document.getSourceRarId(),
                                                                key.getEgaisMark());
                    if (newlyCreatedState != null && newlyCreatedState.getAlcCode() == null) {
                        // пишем алкокод из документа
                        newlyCreatedState.setAlcCode(documentItem.getProductInfo().getAlcCode());
                    }
                }
                // A state that existed already but has no alc code is filled from the reply form
                // by bRegId, which may still be null.
                if (key.getEgaisMark() != null && lastState != null && lastState.getAlcCode() == null) {
                    // пишем алкокод по справке Б
                    lastState.setAlcCode(alcCodeByBRegId);
                }
            }
        }
    }

    /**
     * Only store balances with a FIFO date trigger anything; other balance types are ignored
     * without logging.
     */
    public void processNextBalance(@NotNull final EgaisBalanceDocument document) {
        final Date dateIncoming = document.getDateEffectiveForFifo();
        if (dateIncoming == null || !isInPeriod(dateIncoming)) {
            LOG.warn.format("Cannot process document before open period, ignoring: %s", document);

        } else if (document.getBalanceType() != EgaisBalanceDocumentType.STORE)  {
            // обрабатываются только остатки склада

        } else {
            // The first document of the list that the DAO returns for this RAR id, balance type
            // and date is reprocessed, so a change to one balance is passed on to the following
            // one.
            final List<EgaisBalanceDocument> documents =
                    balanceDocumentsDao.getEgaisBalancesReceived(document.getSourceRarId(),
                                                                 document.getBalanceType(),
                                                                 dateIncoming);
            if (!documents.isEmpty()) {
                // перепроцессим следующий баланс
                final EgaisBalanceDocument nextDocument = documents.iterator().next();
                nextDocument.reprocessLocal();
            }
        }
    }

    /**
     * For a store balance, every bRegId that has an EGAIS_BALANCE item at this date for the same
     * RAR id but is missing from this document gets a mark-less boundary item.
     */
    public void processbRegIdsBoundary(@NotNull EgaisBalanceDocument document) {
        final Date dateIncoming = document.getDateEffectiveForFifo();
        if (dateIncoming == null || !isInPeriod(dateIncoming)) {
            LOG.warn.format("Cannot process document before open period, ignoring: %s", document);

        } else if (document.getBalanceType() != EgaisBalanceDocumentType.STORE)  {
            // обрабатываются только остатки склада

        } else {
            // The bRegIds of the document are gathered into a set, so membership checks do not
            // depend on how many items share one bRegId.
            final Set<String> documentBRegIds = document.getItems().stream()
                    .map(EgaisBalanceDocumentItem::getBRegId)
                    .collect(Collectors.toSet());

            // The stream can yield one bRegId several times, once per mark; each call builds the
            // same null-mark key with Guid.EMPTY as the item id, so a repeat replaces the previous
            // boundary item instead of adding another.
            markTable.getAllByDate(HibernateUtil.roundDateStrict(dateIncoming)).entrySet().stream()
                    .filter(entry -> entry.getKey().getSourceRarId().equals(document.getSourceRarId()))
                    .filter(entry -> entry.getValue().getDocumentType() == EgaisDocumentTypes.EGAIS_BALANCE)
                    .filter(entry -> !documentBRegIds.contains(entry.getKey().getbRegId()))
                    .map(entry -> entry.getKey().getbRegId())
                    .forEach(bRegId -> {
                        // Boundary items use Guid.EMPTY as the document item id and 0 as the item
                        // number because they belong to the document as a whole.
                        final EgaisMarkTableItem insertedItem =
                                reprocessMarksBoundary(bRegId,
                                                       document.getSourceRarId(),
                                                       dateIncoming,
                                                       EgaisDocumentTypes.EGAIS_BALANCE,
                                                       document.getId(),
                                                       Guid.EMPTY,
                                                       StringUtils.trimToEmpty(document.getDocumentNumber()),
                                                       0,
                                                       document.getDocumentRegId());
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("Balance document doesn't mention bRegId %s: %s",
                                                    bRegId,
                                                    insertedItem));
                        }
                    });
        }

    }

    /**
     * Writes a bRegId-level item with no mark, count 0 and no volume, dated one strict step before
     * the incoming date, so it lies just ahead of records made on that date; returns null when the
     * date is null.
     */
    @Nullable
    public EgaisMarkTableItem reprocessMarksBoundary(@NotNull final String bRegId,
                                                     @NotNull final String sourceRarId,
                                                     @Nullable final Date dateIncoming,
                                                     @NotNull final EgaisDocumentTypes documentType,
                                                     @NotNull final Guid documentId,
                                                     @NotNull final Guid documentItemId,
                                                     @NotNull final String documentNumber,
                                                     final int documentItemNumber,
                                                     @Nullable final String documentRegId) {

        if (dateIncoming != null && isInPeriod(dateIncoming)) {
            final Date dateIncomingPrev = HibernateUtil.prevDateStrict(dateIncoming);
            // The expiry is counted from the earlier date, e.g. MAX_MARK_KEEP_DAYS days after the
            // previous-step date, not after dateIncoming.
            final Date dateToLimit = DateUtils.toDate(DateUtils.toLocalDate(dateIncomingPrev)
                                                              .plusDays(EgaisIntConstants.MAX_MARK_KEEP_DAYS.getValue()));

            final EgaisMarkTableItemKey key = new EgaisMarkTableItemKey(sourceRarId, bRegId, null);
            final EgaisMarkTableItem newItem = new EgaisMarkTableItem(Guid.next(),
                                                                      dateIncomingPrev,
                                                                      key,
                                                                      dateToLimit,
                                                                      0,
                                                                      null,
                                                                      documentType,
                                                                      documentId,
                                                                      documentItemId,
                                                                      documentNumber,
                                                                      documentItemNumber,
                                                                      documentRegId);

            // A boundary item already written for the same key, document and item is deleted and
            // its id and creation info passed to the new one, so a repeat run updates the record
            // in place and only the modified info changes.
            final EgaisMarkTableItem oldItem = loadedItemsDao.getByDocumentId(key, documentId, documentItemId);
            if (oldItem != null) {
                markTable.deleteItem(oldItem.getId(), true);
                // новая запись заменяет старую с её идентификатором и сведениями о создании
                newItem.setId(oldItem.getId());
                newItem.setCreatedInfo(oldItem.getCreatedInfo());
                newItem.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            }

            markTable.insertItem(newItem, true);

            return newItem;

        } else {
            return null;
        }
    }

    /**
     * MIN_DATE makes the rebuild wipe and replay items for the whole history.
     */
    private Date getPeriodStartDate() {
        return DateUtils.MIN_DATE;
    }

    /**
     * Проставляет алкокод по справке Б состояниям марок, у которых он не заполнен.
     */
    public void tryFixNullAclCodeMarkStates(@NotNull String sourceRarId, @NotNull String bRegId) {
        // States are copied into a list before updating; the reply form lookup runs once per state
        // and may return null, in which case the alc code stays unset.
        final List<EgaisMarkState> brokenStates =
                new ArrayList<>(loadedItemsDao.getAllNullAlcCodeStatesByRegId(sourceRarId, bRegId));
        for (EgaisMarkState state : brokenStates) {
            state.setAlcCode(replyFormsDao.getAlcCodeByBRegId(bRegId));
        }
    }

    /**
     * Returns the given date as is.
     */
    protected static Date fixDate(@NotNull final Date date) {
        return date;
    }

    /**
     * Always returns true, so every non-null FIFO date counts as inside the open period.
     */
    protected static boolean isInPeriod(@NotNull final Date date) {
        return true;
    }
}
