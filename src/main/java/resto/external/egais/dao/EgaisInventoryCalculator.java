/*
 * Keeps EGAIS stock as FIFO queues of transaction parts: each document's items become signed
 * transactions, and every income's remaining quantity is kept current. Documents arrive through
 * reprocessDocument, or through reprocessAll once entities are loaded. Both collect one source RAR
 * id's documents from a date, sort them by PROCESSING_ORDER and pass each to
 * reprocessDocumentInternal, which dispatches by type to the balance, transfer, invoice or shop
 * handler. Handlers build transaction parts and hand them to processTransaction, which derives
 * balance changes, consumes earlier incomes for write-offs and saves. Undoing deletes a document's
 * stored parts and restores what they consumed; the mark table is updated after every document in
 * both directions.
 */
package resto.external.egais.dao;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.caller.TerminalSessionImpl;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.external.egais.EgaisFifoException;
import resto.external.egais.EgaisHelper;
import resto.external.egais.marktable.EgaisMarkTableItem;
import resto.external.egais.marktable.EgaisMarkTableItemKey;
import resto.external.egais.marktable.EgaisMarkTableProcessing;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.EgaisAbstractInvoiceItem;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.EgaisSourceBRegIdItem;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentItem;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;
import resto.external.egais.model.entities.EgaisAbstractQuery;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.entities.EgaisQueryNotAnsweredInvoices;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.markinfo.EgaisAbstractMarkDocument;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.sales.EgaisSalesDocument;
import resto.external.egais.model.shop.EgaisShopIncoming;
import resto.external.egais.model.shop.EgaisShopTransfer;
import resto.external.egais.model.shop.EgaisShopTransferItem;
import resto.external.egais.model.shop.EgaisShopWriteoff;
import resto.external.egais.model.transaction.EgaisFifoSortValue;
import resto.external.egais.model.transaction.EgaisTransactionPart;
import resto.external.egais.model.transaction.EgaisTransactionPartKey;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RepeatingLogger;
import resto.utils.log4j.RestoLogger;

/**
 * Logic of EGAIS inventory management.
 *
 * The stock is kept as FIFO queues of {@link EgaisTransactionPart}s, one queue per {@link EgaisTransactionPartKey}
 * (source RAR id, alcCode, aRegId, bRegId). Incomes keep their remaining quantity, write-offs consume the remains
 * of earlier incomes, balances set the expected total.
 *
 * When a document changes, all documents from its effective date are unprocessed in reverse order, and then
 * the changed document and all the others are processed again in processing order.
 */
public class EgaisInventoryCalculator {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Entity manager whose load event triggers reprocessAll; it also answers whether any
     * transaction part exists yet.
     */
    private EntityManager em;
    private RestoProperties restoProperties;
    /**
     * Holds the transaction parts and the indexes searched by key and FIFO sort value (all
     * incomes, incomes with remains, written-off incomes); the handlers below read these indexes
     * while saving and deleting parts.
     */
    private LoadedEgaisTransactionPartDao transactionPartDao;
    private LoadedEgaisBalanceDocumentsDao balanceDocumentsDao;
    private LoadedEgaisInternalDocumentsDao internalDocumentsDao;
    private LoadedEgaisIncomingDocumentsDao incomingDocumentsDao;
    private LoadedEgaisOutgoingDocumentsDao outgoingDocumentsDao;
    /**
     * Product entities by alcCode, preferred over the document item's own product data in
     * getProductInfo.
     */
    private LoadedEgaisProductEntitiesDao productEntitiesDao;
    /**
     * Supplies the RAR ids rebuilt by reprocessAll and the aRegId that belongs to a bRegId.
     */
    private LoadedEgaisReplyFormsDao replyFormsDao;
    /**
     * Receives mark boundaries from write-offs and the mark undo for every document that is
     * unprocessed.
     */
    private EgaisMarkTableProcessing markTableProcessing;

    /**
     * Every collaborator is required, and the same DAOs are read and written by all handlers, so
     * every document processed here shares one FIFO state per source RAR id.
     */
    public EgaisInventoryCalculator(@NotNull EntityManager em, @NotNull RestoProperties restoProperties,
                                    @NotNull LoadedEgaisTransactionPartDao transactionPartDao,
                                    @NotNull LoadedEgaisBalanceDocumentsDao balanceDocumentsDao,
                                    @NotNull LoadedEgaisInternalDocumentsDao internalDocumentsDao,
                                    @NotNull LoadedEgaisIncomingDocumentsDao incomingDocumentsDao,
                                    @NotNull LoadedEgaisOutgoingDocumentsDao outgoingDocumentsDao,
                                    @NotNull LoadedEgaisProductEntitiesDao productEntitiesDao,
                                    @NotNull LoadedEgaisReplyFormsDao replyFormsDao,
                                    @NotNull EgaisMarkTableProcessing markTableProcessing) {
        // Initial FIFO state is calculated when entities are loaded
        em.addEntityLoadListener(this::reprocessAll);
        this.em = em;
        this.restoProperties = restoProperties;
        this.transactionPartDao = transactionPartDao;
        this.balanceDocumentsDao = balanceDocumentsDao;
        this.internalDocumentsDao = internalDocumentsDao;
        this.incomingDocumentsDao = incomingDocumentsDao;
        this.outgoingDocumentsDao = outgoingDocumentsDao;
        this.productEntitiesDao = productEntitiesDao;
        this.replyFormsDao = replyFormsDao;
        this.markTableProcessing = markTableProcessing;
    }

    /**
     * Rebuilds the FIFO state from scratch only when no EgaisTransactionPart exists at all; a
     * single existing part, for any RAR id, skips the rebuild for every id. Each fsRarId is
     * handled independently from DateUtils.MIN_DATE with only the process pass, since there is
     * nothing to undo yet.
     */
    private void reprocessAll() {
        boolean notEmpty = em.getAll(EgaisTransactionPart.class).stream().findAny().isPresent();
        if (notEmpty) {
            // Nothing to do, if any transaction exists
            return;
        }
        // The RAR ids come from the reply forms; with none, the loop below is empty and nothing is
        // logged.
        Set<String> fsRarIds = replyFormsDao.getAllFsRarIds();
        Date dateFrom = DateUtils.MIN_DATE;
        // Compute independently all inventories if any
        if (!fsRarIds.isEmpty()) {
            // The warning appears only for a full rebuild, which happens only while no transaction
            // part exists.
            LOG.warn.format("Calculating initial EGAIS FIFO state for %s", fsRarIds);
        }
        for (String fsRarId : fsRarIds) {
            LOG.info.format("EGAIS FIFO reprocessing started for %s", fsRarId);
            // One RepeatingLogger per RAR id is shared by every log call of that pass and closed
            // when the pass ends, with its limit read from the properties.
            try (RepeatingLogger rl = new RepeatingLogger(restoProperties.getEgaisExchangeInventoryCalculatorMaxSpam())) {
                // Compute the inventory
                final List<EgaisAbstractDocument<? extends EgaisAbstractDocumentItem>> allDocuments =
                        getAllEgaisDocumentsSorted(fsRarId, dateFrom);
                for (EgaisAbstractDocument<? extends EgaisAbstractDocumentItem> anyDocument : allDocuments) {
                    // Processing in PROCESSING_ORDER means every write-off finds the earlier
                    // incomes it draws on already saved.
                    reprocessDocumentInternal(true, anyDocument, rl);
                }
            }
            LOG.info.format("EGAIS FIFO reprocessing completed for %s", fsRarId);
        }
    }

    /**
     * Entry point after a document changes: with process false the document is only taken out of
     * the FIFO while everything from its date is redone, so one call serves updates and removals.
     * A document without an effective FIFO date is ignored entirely, marks included.
     */
    public void reprocessDocument(boolean process, @NotNull EgaisAbstractDocument<? extends EgaisAbstractDocumentItem> document) {
        try (RepeatingLogger rl = new RepeatingLogger(restoProperties.getEgaisExchangeInventoryCalculatorMaxSpam())) {
            // Undo up to the oldest updated document
            final Date dateFrom = document.getDateEffectiveForFifo();
            if (dateFrom == null) {
                // Right, nothing to do here.
                return;
            }
            // Documents come from the changed document's own source RAR id and start at its
            // effective date; the changed document, if the loaders return it, is removed by
            // equality so it is not handled twice.
            final List<EgaisAbstractDocument<? extends EgaisAbstractDocumentItem>> allDocuments =
                    getAllEgaisDocumentsSorted(document.getSourceRarId(), dateFrom);
            // The document that is being updated is processed/unprocessed separately
            allDocuments.remove(document);
            // Undo the transactions of all other documents in reverse order
            ListIterator<EgaisAbstractDocument<? extends EgaisAbstractDocumentItem>> reverseIterator = allDocuments.listIterator(allDocuments.size());
            // Undoing newest first matters because each write-off restores remains onto earlier
            // incomes; an income undone while later write-offs still draw on it only triggers the
            // warning in unprocessTransactionIncome.
            while (reverseIterator.hasPrevious()) {
                final EgaisAbstractDocument<? extends EgaisAbstractDocumentItem> doc = reverseIterator.previous();
                reprocessDocumentInternal(false, doc, rl);
            }
            // Undo the document that is being updated
            reprocessDocumentInternal(false, document, rl);
            // Process the document that is being updated
            if (process) {
                // The changed document is redone before all others from its date, whatever its
                // place in PROCESSING_ORDER; e.g. loaded documents A, B, C with B changed are
                // undone as C, A, B and redone as B, A, C.
                reprocessDocumentInternal(true, document, rl);
            }
            // Process all other documents
            for (EgaisAbstractDocument<? extends EgaisAbstractDocumentItem> anyDocument : allDocuments) {
                // The others are redone in PROCESSING_ORDER, so their write-offs see the incomes,
                // including the changed document's, already saved.
                reprocessDocumentInternal(true, anyDocument, rl);
            }
        }
    }

    /**
     * Dispatches one document by runtime type to the matching handler, choosing the sign per type;
     * sales documents are always handled as write-offs. Whatever the type, marks are reprocessed
     * after processing or unprocessed after undoing, so query and mark documents still reach the
     * mark table.
     */
    private void reprocessDocumentInternal(boolean process, @NotNull EgaisAbstractDocument<? extends EgaisAbstractDocumentItem> anyDocument,
                                           @NotNull RepeatingLogger rl) {
        if (process) {
            LOG.debug.format(rl, this::rlId, "Processing document: %s", anyDocument);
        } else {
            LOG.debug.format(rl, this::rlId, "Unprocessing document: %s", anyDocument);
        }
        // XXX Update this code when new document types are supported
        if (anyDocument instanceof EgaisAbstractQuery
                || anyDocument instanceof EgaisAbstractMarkDocument
                || anyDocument instanceof EgaisQueryNotAnsweredInvoices) {
            // Requests and marks do not affect FIFO
        } else if (anyDocument instanceof EgaisBalanceDocument) {
            // EGAIS Balance document sets the stock
            reprocessDocumentBalance(process, (EgaisBalanceDocument) anyDocument, rl);
        } else if (anyDocument instanceof EgaisShopTransfer) {
            // EGAIS Transfer between store and bar
            reprocessDocumentTransfer(process, (EgaisShopTransfer) anyDocument, rl);
        } else if (anyDocument instanceof EgaisIncomingInvoice || anyDocument instanceof EgaisOutgoingInvoice) {
            // EGAIS Invoices (both incoming and outgoing) increase/decrease the stock
            boolean negate = (anyDocument instanceof EgaisOutgoingInvoice);
            // Outgoing invoices are negated so their items consume earlier incomes; incoming
            // invoices enter with positive quantities.
            reprocessDocumentStore(process, (EgaisAbstractInvoice) anyDocument, negate, rl);
        } else if (anyDocument instanceof EgaisShopIncoming || anyDocument instanceof EgaisShopWriteoff) {
            // EGAIS WriteOn/WriteOff in the bar increases/decreases the stock
            boolean negate = (anyDocument instanceof EgaisShopWriteoff);
            // Shop write-offs are negated, shop incomings keep the sign of their item amounts.
            reprocessDocumentShop(process, (EgaisAbstractInternalDocument) anyDocument, negate, rl);
        } else if (anyDocument instanceof EgaisSalesDocument) {
            // EGAIS Sales document is a WriteOff
            reprocessDocumentShop(process, (EgaisAbstractInternalDocument) anyDocument, true, rl);
        } else if (anyDocument instanceof EgaisRequestRepeal) {
            // EGAIS Repeal request reverses the repealed WriteOn/WriteOff
            final EgaisRequestRepeal repeal = (EgaisRequestRepeal) anyDocument;
            // A null flag or a missing repealed document id makes the request a no-op for the FIFO
            // in both directions, apart from the mark handling below.
            final Boolean isIncome = repeal.isStoreShopIncome();
            if (isIncome != null && repeal.getRepealedDocumentId() != null) {
                // Requests with the document reference
                if (process) {
                    // With isStoreShopIncome true the items enter with positive quantities, with
                    // false they are negated.
                    reprocessDocumentShop(process, (EgaisAbstractInternalDocument) anyDocument, !isIncome, rl);
                } else {
                    // Just remove the request from FIFO
                    unprocessAbstractDocument(anyDocument, rl);
                }
            }
        } else {
            // Unknown types change no transactions but still pass through the mark handling below.
            LOG.warn.format(rl, this::rlId, "Document type not yet supported by EGAIS FIFO: %s", anyDocument);
        }
        if (process) {
            // Marks are handled after the transactions in both directions: after processing the
            // document reprocesses its own marks, after undoing the mark table unprocesses them.
            anyDocument.reprocessMarks();
        } else {
            markTableProcessing.unprocessMarks(anyDocument);
        }
    }

    /**
     * Collects the documents of one RAR id that count for FIFO from dateFrom on: received store
     * and shop balances, incoming and outgoing invoices that are not cancelled, and internal
     * documents that are no longer editable. The result is a new list, filtered and sorted.
     */
    private List<EgaisAbstractDocument<? extends EgaisAbstractDocumentItem>> getAllEgaisDocumentsSorted(@NotNull String fsRarId, @NotNull Date dateFrom) {
        List<EgaisAbstractDocument<? extends EgaisAbstractDocumentItem>> allDocuments = new ArrayList<>();

        // Load all "balances received" in a "store" from a specified date
        Collection<EgaisBalanceDocument> balanceStoreDocuments =
                balanceDocumentsDao.getEgaisBalancesReceived(fsRarId, EgaisBalanceDocumentType.STORE, dateFrom);
        allDocuments.addAll(balanceStoreDocuments);

        // Load all "balances received" in a "shop" from a specified date
        Collection<EgaisBalanceDocument> balanceShopDocuments =
                balanceDocumentsDao.getEgaisBalancesReceived(fsRarId, EgaisBalanceDocumentType.SHOP, dateFrom);
        allDocuments.addAll(balanceShopDocuments);

        // Load all not cancelled incoming invoices from a specified date
        Collection<EgaisIncomingInvoice> incomingInvoices =
                incomingDocumentsDao.getEgaisInvoicesNotCancelled(fsRarId, dateFrom);
        allDocuments.addAll(incomingInvoices);

        // Load all not cancelled outgoing invoices from a specified date
        Collection<EgaisOutgoingInvoice> outgoingInvoices =
                outgoingDocumentsDao.getEgaisInvoicesNotCancelled(fsRarId, dateFrom);
        allDocuments.addAll(outgoingInvoices);

        // Load all not editable internal documents (write on/off, sales)
        Collection<EgaisAbstractInternalDocument<EgaisAbstractDocumentItem>> internalDocuments =
                internalDocumentsDao.getEgaisNotEditableDocuments(fsRarId, dateFrom);
        allDocuments.addAll(internalDocuments);

        // Completely delegate "correct" sorting to the documents themselves, ignore some
        // Documents without date are skipped (should not normally occur)
        allDocuments = allDocuments.stream()
                .filter(d -> !(d instanceof EgaisAbstractQuery))
                .filter(d -> d.getDateEffectiveForFifo() != null)
                .sorted(EgaisAbstractDocument.PROCESSING_ORDER)
                .collect(Collectors.toList());

        return allDocuments;
    }

    /**
     * Undoes every stored transaction of the document in the order the DAO returns them. The first
     * failure stops the loop: earlier transactions stay undone, later ones stay in place, and the
     * exception is rethrown with the document and transaction attached as a suppressed
     * RestoException.
     */
    private void unprocessAbstractDocument(@NotNull EgaisAbstractDocument document, @NotNull RepeatingLogger rl) {
        // Copy, since unprocessing deletes transactions
        List<EgaisTransactionPart> transactions = new ArrayList<>(transactionPartDao.getByDocumentId(document.getId()));

        for (EgaisTransactionPart transaction : transactions) {
            try {
                unprocessTransaction(transaction, rl);
            } catch (RuntimeException e) {
                e.addSuppressed(RestoException.format("That %s occurred when unprocessing document: %s, transaction: %s",
                        e.getClass().getSimpleName(), document, transaction));
                throw e;
            }
        }
    }

    /**
     * Reprocess "a balance" document by (in addition to the transaction items) adding a zero
     * transaction for each key that is not a part of the document.
     */
    private void reprocessDocumentBalance(boolean process, @NotNull EgaisBalanceDocument document, @NotNull RepeatingLogger rl) {
        // Undoing a balance needs no special case, since both its item transactions and its zero
        // transactions are stored under the document id.
        if (!process) {
            unprocessAbstractDocument(document, rl);
            return;
        }
        // Map EgaisTransactionPartKey -> EgaisTransactionPart
        Map<EgaisTransactionPartKey, EgaisTransactionPart> keys = transactionPartDao.getLastOperations(document.getSourceRarId(), document.getBalanceType());

        // num ends as the highest item number, so zero transactions get numbers after it; e.g.
        // items numbered 1, 2 and 5 give zero entries 6, 7 and so on.
        int num = 0;
        for (EgaisBalanceDocumentItem item : document.getItems()) {
            try {
                // Product data may come from the product entity rather than the item, see
                // getProductInfo; capacityLiters is the primary-unit amount of one unit of that
                // product.
                EgaisProductInfo productInfo = getProductInfo(item, rl);
                BigDecimal capacityLiters = Objects.requireNonNull(EgaisHelper.calcAmountInPrimaryUnit(BigDecimal.ONE, productInfo, null));
                String alcCode = Objects.requireNonNull(productInfo.getAlcCode());
                Date dateIncoming = Objects.requireNonNull(document.getDateEffectiveForFifo());
                // The key must equal the one in keys exactly for the remove below to exclude it
                // from the zero entries.
                EgaisTransactionPartKey key = new EgaisTransactionPartKey(document.getSourceRarId(), alcCode, item.getARegId(), item.getBRegId());
                // The item amount is passed as the expected total while the quantity and amount
                // changes start at zero; processTransaction derives them from the remains of
                // earlier incomes of this key.
                EgaisTransactionPart newTransaction = new EgaisTransactionPart(
                        Guid.next(),
                        key,
                        dateIncoming,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        item.getAmount(),
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        document.getType(),
                        document.getId(),
                        item.getId(),
                        MoreObjects.firstNonNull(document.getDocumentNumber(), ""),
                        item.getNum(),
                        document.getDocumentRegId(),
                        Objects.requireNonNull(productInfo.getProducerOrImporter()).getClientRegId(),
                        productInfo.isReallyPacked(),
                        StringUtils.trimToEmpty(productInfo.getFullName()),
                        capacityLiters,
                        TerminalSessionImpl.getOperationInfo()
                );
                processTransaction(newTransaction, rl);
                if (item.getBRegId() != null) {
                    // Only items carrying a bRegId reach this mark table call, and only after
                    // their transaction has been processed.
                    markTableProcessing.tryFixNullAclCodeMarkStates(document.getSourceRarId(), item.getBRegId());
                }
                // Removing the key records that this balance covers it; a second item with the
                // same key is still processed, and its remove finds nothing.
                keys.remove(key);
                num = Math.max(num, item.getNum());
            } catch (RuntimeException e) {
                // Items processed before the failure keep their transactions; the exception leaves
                // with the document and item attached.
                e.addSuppressed(RestoException.format("That %s occurred when processing document: %s, item: %s",
                        e.getClass().getSimpleName(), document, item));
                throw e;
            }
        }

        // Keys left in the map had operations before but are absent from this balance,
        // so zero transactions are processed for them.
        for (Map.Entry<EgaisTransactionPartKey, EgaisTransactionPart> entry : keys.entrySet()) {
            // Each key left here held operations before but has no line in this balance, so the
            // balance states zero for it.
            EgaisTransactionPartKey key = entry.getKey();
            EgaisTransactionPart part = entry.getValue();
            try {
                Date dateIncoming = Objects.requireNonNull(document.getDateEffectiveForFifo());
                // With an expected total of zero, calcQuantityChangeForBalance yields minus the
                // earlier remains; e.g. remains of 4 give a change of -4. Product fields are
                // copied from the key's last operation and the item id is Guid.EMPTY, as no item
                // exists.
                EgaisTransactionPart newTransaction = new EgaisTransactionPart(
                        Guid.next(),
                        key,
                        dateIncoming,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        document.getType(),
                        document.getId(),
                        Guid.EMPTY,
                        MoreObjects.firstNonNull(document.getDocumentNumber(), ""),
                        ++num,
                        document.getDocumentRegId(),
                        part.getProducerRarId(),
                        part.isProductIsPacked(),
                        part.getProductName(),
                        part.getProductCapacity(),
                        TerminalSessionImpl.getOperationInfo()
                );
                processTransaction(newTransaction, rl);
            } catch (RuntimeException e) {
                e.addSuppressed(RestoException.format("That %s occurred when processing document: %s, zero item key: %s",
                        e.getClass().getSimpleName(), document, key));
                throw e;
            }
        }
    }

    /**
     * A transfer item moves stock between the store queue of its registrations and the shop queue
     * of its alcCode, so every item creates two transactions of opposite sign.
     */
    private void reprocessDocumentTransfer(boolean process, @NotNull EgaisShopTransfer document, @NotNull RepeatingLogger rl) {
        if (!process) {
            unprocessAbstractDocument(document, rl);
            return;
        }
        for (EgaisShopTransferItem item : document.getItems()) {
            try {
                BigDecimal quantitySigned;
                // TO_SHOP takes the quantity out of the store and FROM_SHOP puts it back; e.g. an
                // amount of 3 TO_SHOP gives -3 on the store side and +3 on the shop side.
                switch (document.getDirection()) {
                    case TO_SHOP:
                        quantitySigned = DecimalUtils.guardNulls(item.getAmount()).negate();
                        break;
                    case FROM_SHOP:
                        quantitySigned = DecimalUtils.guardNulls(item.getAmount());
                        break;
                    default:
                        throw RestoException.format("Unexpected transfer direction '%s' of document: %s", document.getDirection(), document);
                }

                EgaisProductInfo productInfo = getProductInfo(item, rl);
                // The liter amount is converted from the signed quantity, so it carries the same
                // sign.
                BigDecimal amountLitersSigned = EgaisHelper.calcAmountInPrimaryUnit(quantitySigned, productInfo, null);
                BigDecimal capacityLiters = Objects.requireNonNull(EgaisHelper.calcAmountInPrimaryUnit(BigDecimal.ONE, productInfo, null));
                amountLitersSigned = Objects.requireNonNull(amountLitersSigned);
                String alcCode = Objects.requireNonNull(productInfo.getAlcCode());
                Date dateIncoming = Objects.requireNonNull(document.getDateEffectiveForFifo());
                // The store key needs an aRegId, which the transfer item does not carry, so it is
                // looked up by bRegId in the reply forms.
                String aRegId = replyFormsDao.getARegIdByBRegId(item.getBRegId(), productInfo);
                // Store side of the transfer
                EgaisTransactionPart newStoreTransaction = new EgaisTransactionPart(
                        Guid.next(),
                        new EgaisTransactionPartKey(document.getSourceRarId(), alcCode, aRegId, item.getBRegId()),
                        dateIncoming,
                        quantitySigned,
                        BigDecimal.ZERO,
                        null,
                        amountLitersSigned,
                        BigDecimal.ZERO,
                        document.getType(),
                        document.getId(),
                        item.getId(),
                        MoreObjects.firstNonNull(document.getDocumentNumber(), ""),
                        item.getNum(),
                        document.getDocumentRegId(),
                        Objects.requireNonNull(productInfo.getProducerOrImporter()).getClientRegId(),
                        productInfo.isReallyPacked(),
                        StringUtils.trimToEmpty(productInfo.getFullName()),
                        capacityLiters,
                        TerminalSessionImpl.getOperationInfo()
                );
                // Store and shop sides are processed one after the other; if the shop side throws,
                // the store side already processed is kept.
                processTransaction(newStoreTransaction, rl);
                // Shop side of the transfer with negated quantities, aRegId and bRegId are null
                EgaisTransactionPart newShopTransaction = new EgaisTransactionPart(
                        Guid.next(),
                        new EgaisTransactionPartKey(document.getSourceRarId(), alcCode, null, null),
                        dateIncoming,
                        quantitySigned.negate(),
                        BigDecimal.ZERO,
                        null,
                        amountLitersSigned.negate(),
                        BigDecimal.ZERO,
                        document.getType(),
                        document.getId(),
                        item.getId(),
                        MoreObjects.firstNonNull(document.getDocumentNumber(), ""),
                        item.getNum(),
                        document.getDocumentRegId(),
                        Objects.requireNonNull(productInfo.getProducerOrImporter()).getClientRegId(),
                        productInfo.isReallyPacked(),
                        StringUtils.trimToEmpty(productInfo.getFullName()),
                        capacityLiters,
                        TerminalSessionImpl.getOperationInfo()
                );
                processTransaction(newShopTransaction, rl);
            } catch (RuntimeException e) {
                e.addSuppressed(RestoException.format("That %s occurred when processing document: %s, item: %s",
                        e.getClass().getSimpleName(), document, item));
                throw e;
            }
        }
    }

    /**
     * Invoices affect only store queues; an item uses its actual amount when set and its declared
     * amount otherwise, e.g. declared 10 with actual 8 counts 8, negated to -8 for an outgoing
     * invoice.
     */
    private void reprocessDocumentStore(boolean process, @NotNull EgaisAbstractInvoice<EgaisAbstractInvoiceItem> document, boolean negate, @NotNull RepeatingLogger rl) {
        if (!process) {
            unprocessAbstractDocument(document, rl);
            return;
        }
        for (EgaisAbstractInvoiceItem item : document.getItems()) {
            try {
                BigDecimal quantityOriginal = DecimalUtils.guardNulls(CollectionsUtil.firstNotNull(item.getActualAmount(), item.getAmount()));
                BigDecimal quantitySigned = negate ? quantityOriginal.negate() : quantityOriginal;

                EgaisProductInfo productInfo = getProductInfo(item, rl);
                BigDecimal amountLitersSigned = EgaisHelper.calcAmountInPrimaryUnit(quantitySigned, productInfo, null);
                BigDecimal capacityLiters = Objects.requireNonNull(EgaisHelper.calcAmountInPrimaryUnit(BigDecimal.ONE, productInfo, null));
                amountLitersSigned = Objects.requireNonNull(amountLitersSigned);
                String alcCode = Objects.requireNonNull(productInfo.getAlcCode());
                Date dateIncoming = Objects.requireNonNull(document.getDateEffectiveForFifo());

                // An item without source bRegId is skipped with a warning and leaves no
                // transaction, so undoing the invoice later has nothing to restore for it.
                if (StringUtils.isEmpty(item.getSourceBRegId())) {
                    // Currently item bRegId is required here
                    LOG.warn.format(rl, this::rlId, "Invoice item have no bRegId and will be ignored: %s, %s", document, item);
                    continue;
                }
                EgaisTransactionPartKey key = new EgaisTransactionPartKey(document.getSourceRarId(), alcCode, item.getARegId(), item.getSourceBRegId());
                // Unlike the other handlers, the invoice's WB number, or an empty string, serves
                // as the document number.
                EgaisTransactionPart newStoreTransaction = new EgaisTransactionPart(
                        Guid.next(),
                        key,
                        dateIncoming,
                        quantitySigned,
                        BigDecimal.ZERO,
                        null,
                        amountLitersSigned,
                        BigDecimal.ZERO,
                        document.getType(),
                        document.getId(),
                        item.getId(),
                        MoreObjects.firstNonNull(document.getWbNumber(), ""),
                        item.getNum(),
                        document.getDocumentRegId(),
                        Objects.requireNonNull(productInfo.getProducerOrImporter()).getClientRegId(),
                        productInfo.isReallyPacked(),
                        StringUtils.trimToEmpty(productInfo.getFullName()),
                        capacityLiters,
                        TerminalSessionImpl.getOperationInfo()
                );
                processTransaction(newStoreTransaction, rl);
            } catch (RuntimeException e) {
                e.addSuppressed(RestoException.format("That %s occurred when processing document: %s, item: %s",
                        e.getClass().getSimpleName(), document, item));
                throw e;
            }
        }
    }

    /**
     * Shop documents go to the shop queues; the key carries registrations only when the item
     * exposes a source bRegId, otherwise it is the plain alcCode queue with null aRegId and
     * bRegId, the queue the shop side of a transfer also uses.
     */
    private void reprocessDocumentShop(boolean process, @NotNull EgaisAbstractDocument<EgaisAbstractDocumentItem> document, boolean negate, @NotNull RepeatingLogger rl) {
        if (!process) {
            unprocessAbstractDocument(document, rl);
            return;
        }
        for (EgaisAbstractDocumentItem item : document.getItems()) {
            try {
                BigDecimal quantitySigned = negate
                        ? DecimalUtils.guardNulls(item.getAmount()).negate()
                        : DecimalUtils.guardNulls(item.getAmount());

                EgaisProductInfo productInfo = getProductInfo(item, rl);
                BigDecimal amountLitersSigned = EgaisHelper.calcAmountInPrimaryUnit(quantitySigned, productInfo, null);
                BigDecimal capacityLiters = Objects.requireNonNull(EgaisHelper.calcAmountInPrimaryUnit(BigDecimal.ONE, productInfo, null));
                amountLitersSigned = Objects.requireNonNull(amountLitersSigned);
                String alcCode = Objects.requireNonNull(productInfo.getAlcCode());
                Date dateIncoming = Objects.requireNonNull(document.getDateEffectiveForFifo());

                EgaisTransactionPartKey key;
                if (item instanceof EgaisSourceBRegIdItem) {
                    String bRegId = ((EgaisSourceBRegIdItem) item).getSourceBRegId();
                    // The aRegId is looked up only for a non-null bRegId, so an item of this kind
                    // without bRegId lands on the plain alcCode queue as well.
                    String aRegId = (bRegId == null)
                            ? null
                            : replyFormsDao.getARegIdByBRegId(bRegId, productInfo);
                    key = new EgaisTransactionPartKey(document.getSourceRarId(), alcCode, aRegId, bRegId);
                } else {
                    key = new EgaisTransactionPartKey(document.getSourceRarId(), alcCode, null, null);
                }

                EgaisTransactionPart newShopTransaction = new EgaisTransactionPart(
                        Guid.next(),
                        key,
                        dateIncoming,
                        quantitySigned,
                        BigDecimal.ZERO,
                        null,
                        amountLitersSigned,
                        BigDecimal.ZERO,
                        document.getType(),
                        document.getId(),
                        item.getId(),
                        MoreObjects.firstNonNull(document.getDocumentNumber(), ""),
                        item.getNum(),
                        document.getDocumentRegId(),
                        Objects.requireNonNull(productInfo.getProducerOrImporter()).getClientRegId(),
                        productInfo.isReallyPacked(),
                        StringUtils.trimToEmpty(productInfo.getFullName()),
                        capacityLiters,
                        TerminalSessionImpl.getOperationInfo()
                );
                processTransaction(newShopTransaction, rl);
            } catch (RuntimeException e) {
                e.addSuppressed(RestoException.format("That %s occurred when processing document: %s, item: %s",
                        e.getClass().getSimpleName(), document, item));
                throw e;
            }
        }
    }

    /**
     * Routes by the saved transaction's kind; a part that is neither income nor write-off was
     * saved without changing any remains, so deleting it is all that is needed.
     */
    private void unprocessTransaction(@NotNull EgaisTransactionPart savedTransaction, @NotNull RepeatingLogger repeatingLogger) {
        // XXX Update this code when new document types are supported
        if (savedTransaction.isIncome()) {
            unprocessTransactionIncome(savedTransaction, repeatingLogger);
        } else if (savedTransaction.isWriteoff()) {
            unprocessTransactionWriteoff(savedTransaction, repeatingLogger);
        } else {
            savedTransaction.delete();
        }
    }

    /**
     * Every new transaction goes through here; a balance first gets a concrete change, and
     * isIncome and isWriteoff are consulted only after that change is set.
     */
    private void processTransaction(@NotNull EgaisTransactionPart unsavedTransaction, @NotNull RepeatingLogger rl) {
        if (unsavedTransaction.isBalance()) {
            // For BALANCE the change is the expected total minus the remains of past incomes
            BigDecimal quantityChange = calcQuantityChangeForBalance(unsavedTransaction);
            // Example: an expected total of 10 with earlier remains of 7 sets a change of 3, and
            // the amount change is that quantity converted by calcAmountLiters.
            unsavedTransaction.setQuantityChange(quantityChange);
            unsavedTransaction.setAmountChange(unsavedTransaction.calcAmountLiters(quantityChange));
        }

        // We are going to distribute the writeoff amount of product to all the incomes
        // that are supposed to be written off before.

        if (unsavedTransaction.isIncome()) {
            // Find all other incomes written off AFTER this new income and throw an exception if found one
            processTransactionIncome(unsavedTransaction);
        } else if (unsavedTransaction.isWriteoff()) {
            // Find all previous incomes that have quantityRemain, update their remains accordingly
            processTransactionWriteoff(unsavedTransaction, rl);
        } else if (unsavedTransaction.isBalance()
                && DecimalUtils.isNullOrZero(unsavedTransaction.getQuantityTotalExpected())
                && unsavedTransaction.isEmpty()) {
            // Empty zero BALANCE records only mark 0-balances, so just do nothing.
        } else if (unsavedTransaction.isEmpty()) {
            // Other empty transactions are saved as records only; no income's remains change.
            unsavedTransaction.save();
        } else {
            // A non-empty transaction that is neither income nor write-off has no rule; the
            // exception stops the document at this item.
            throw RestoException.format("Cannot process transaction (not implemented): %s", unsavedTransaction);
        }
    }

    /**
     * Only incomes that still have remains and sort strictly before the balance count; an income
     * at the same sort value is not subtracted. Example: expected 2 with earlier remains of 3 and
     * 2 gives a change of -3.
     */
    private BigDecimal calcQuantityChangeForBalance(@NotNull EgaisTransactionPart unsavedTransaction) {
        // Find the remains of all earlier incomes for this key and subtract them from the expected quantity
        EgaisTransactionPartKey key = unsavedTransaction.getKey();
        EgaisFifoSortValue sortValue = unsavedTransaction.getSortValue();
        Collection<EgaisTransactionPart> pastIncomesRemain = transactionPartDao.indexByKeyIncomesRemain.searchRange(
                key,
                IntervalCriteria.lessThan(sortValue)
        );
        // With no earlier remains the sum is zero, so the change equals the expected total.
        BigDecimal pastIncomesQuantityRemain = pastIncomesRemain.stream()
                .map(EgaisTransactionPart::getQuantityRemain)
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        // Balance expected quantity that was expected
        BigDecimal balanceExpectedQuantity = Objects.requireNonNull(unsavedTransaction.getQuantityTotalExpected());
        BigDecimal diffQuantity = balanceExpectedQuantity.subtract(pastIncomesQuantityRemain);
        return diffQuantity;
    }

    /**
     * An income may only join a queue whose later incomes are untouched; only the first income the
     * index returns at or after this sort value is checked.
     */
    private void processTransactionIncome(@NotNull EgaisTransactionPart unsavedTransaction) {
        // 1. Load all incomes with >= sort value of this income
        EgaisTransactionPartKey key = unsavedTransaction.getKey();
        EgaisFifoSortValue sortValue = unsavedTransaction.getSortValue();
        Collection<EgaisTransactionPart> futureIncomesRemain = transactionPartDao.indexByKeyIncomesAll.searchRange(
                key,
                IntervalCriteria.greaterOrEqualsThan(sortValue)
        );
        // 2. if the next income has already been written off, throw an EgaisFifoException
        if (!futureIncomesRemain.isEmpty() && !futureIncomesRemain.iterator().next().isIncomeIntact()) {
            // The exception carries the new income's date and the conflicting income, and nothing
            // is saved.
            throw new EgaisFifoException(sortValue.getDate(), "Another income already written off after dateIncoming: " + futureIncomesRemain.iterator().next());
        }
        // 3. insert values quantityRemain exactly as quantityChange
        unsavedTransaction.setQuantityRemain(unsavedTransaction.getQuantityChange());
        // The full change becomes the remain, so a new income has lost nothing until a later
        // write-off draws on it.
        unsavedTransaction.save();
    }

    /**
     * Deleting an income gives nothing back to the write-offs that drew on it; if any did, their
     * consumed quantity no longer has a source in the FIFO, hence the warning.
     */
    private void unprocessTransactionIncome(@NotNull EgaisTransactionPart savedTransaction, @NotNull RepeatingLogger rl) {
        // 1. warn if income has been written off:
        // quantityRemain != quantityChange
        if (savedTransaction.getQuantityRemain().compareTo(savedTransaction.getQuantityChange()) != 0) {
            LOG.warn.format(rl, this::rlId, "Unprocessing income which has processed writeoffs." +
                    " FIFO may be compromised, all writeoffs should have been unprocessed prior to that." +
                    " Transaction: %s", savedTransaction);
        }
        // 2. ok, can safely delete no matter what, so:
        savedTransaction.delete();
    }

    /**
     * Consumes a write-off from earlier incomes of the same key that still have remains, in the
     * order the index returns them. Amounts travel between incomes in primary units and become
     * each income's own quantity through calcQuantityRoundUp.
     */
    private void processTransactionWriteoff(@NotNull EgaisTransactionPart unsavedTransaction, @NotNull RepeatingLogger rl) {
        EgaisTransactionPartKey key = unsavedTransaction.getKey();
        EgaisFifoSortValue sortValue = unsavedTransaction.getSortValue();
        // Negative for a write-off, since quantityChange is signed.
        BigDecimal totalAmountToWriteoffSigned = unsavedTransaction.calcAmountLiters(unsavedTransaction.getQuantityChange());
        // 1. Load all incomes with remaining quantity before this transaction
        List<EgaisTransactionPart> incomesRemain = new ArrayList<>(transactionPartDao.indexByKeyIncomesRemain.searchRange(
                key,
                IntervalCriteria.lessThan(sortValue)
        ));

        // Stays zero when no earlier income has remains, which the mark logic below treats as a
        // full write-off.
        BigDecimal quantityRemain = BigDecimal.ZERO;
        for (EgaisTransactionPart incomeTransaction : incomesRemain) {

            // Try to write off as much as possible from the income
            BigDecimal quantityToWriteoffSigned = incomeTransaction.calcQuantityRoundUp(totalAmountToWriteoffSigned);
            // Example with equal capacities: writing off 5 from remains 3 and 4 first gives
            // 3-5=-2, so the first income drops to 0 and -2 is carried; the second gives 4-2=2 and
            // the loop stops.
            quantityRemain = incomeTransaction.getQuantityRemain().add(quantityToWriteoffSigned);
            if (quantityRemain.signum() >= 0) {
                incomeTransaction.setQuantityRemain(quantityRemain);
                totalAmountToWriteoffSigned = BigDecimal.ZERO;
                break;
            }
            // The income is exhausted, carry the rest over to the next one
            incomeTransaction.setQuantityRemain(BigDecimal.ZERO);
            // The negative shortfall goes back to primary units so the next income can take it in
            // its own quantity.
            totalAmountToWriteoffSigned = incomeTransaction.calcAmountLiters(quantityRemain);
        }
        // Only queues keyed by a bRegId touch the mark table; quantityRemain here is the remain of
        // the last income reached, or zero when none had remains.
        if (key.getBRegId() != null) {
            // Zero or below means the last income reached was emptied, e.g. writing off exactly 3
            // from a remain of 3; the write-off's own document data then marks the boundary.
            if (quantityRemain.signum() <= 0) {
                // Current balance of the bRegId became zero, so its marks are processed up to this boundary
                EgaisMarkTableItem insertedItem = markTableProcessing.reprocessMarksBoundary(
                        key.getBRegId(),
                        key.getSourceRarId(),
                        unsavedTransaction.getDateIncoming(),
                        // Document data is used as 'boundary' data
                        unsavedTransaction.getDocumentType(),
                        unsavedTransaction.getDocumentId(),
                        unsavedTransaction.getDocumentItemId(),
                        unsavedTransaction.getDocumentNumber(),
                        unsavedTransaction.getDocumentItemNumber(),
                        unsavedTransaction.getDocumentRegId()
                );
                if (LOG.isDebugEnabled()) {
                    LOG.debug.format(rl, this::rlId, "Full writeoff of bRegId %s: %s", key.getBRegId(), insertedItem);
                }
            } else {
                // Balance remains, so this writeoff is not a boundary for the marks
                markTableProcessing.unprocessMarkBoundary(new EgaisMarkTableItemKey(key.getSourceRarId(), key.getBRegId(), null),
                        unsavedTransaction.getDocumentId(), unsavedTransaction.getDocumentItemId());
            }
        }
        // A shortfall left after all incomes are used is only logged; the write-off is still saved
        // with its full change.
        if (totalAmountToWriteoffSigned.signum() < 0) {
            LOG.warn.format(rl, this::rlId, "Ignoring negative balance after write off (shortage: %s): %s",
                    totalAmountToWriteoffSigned.negate(), unsavedTransaction);
        }
        unsavedTransaction.save();
    }

    /**
     * Reverses a write-off by giving its primary-unit amount back to earlier written-off incomes
     * of the key, filling each up to its quantityChange before moving to the next.
     */
    private void unprocessTransactionWriteoff(@NotNull EgaisTransactionPart savedTransaction, @NotNull RepeatingLogger rl) {
        // 1. a: put the written off amount back on the written off incomes before this transaction
        //    b: warn if it does not fit
        EgaisTransactionPartKey key = savedTransaction.getKey();
        EgaisFifoSortValue sortValue = savedTransaction.getSortValue();
        // Negated so the amount to restore is positive.
        BigDecimal amountToPutOnBalance = savedTransaction.calcAmountLiters(savedTransaction.getQuantityChange()).negate();
        List<EgaisTransactionPart> incomesWrittenOff = new ArrayList<>(transactionPartDao.indexByKeyIncomesRemainWrittenOff.searchRange(
                key,
                IntervalCriteria.lessThan(sortValue)
        ));
        for (EgaisTransactionPart incomeTransaction : incomesWrittenOff) {
            // Free space is what this income has lost so far; e.g. change 6 with remain 2 leaves 4
            // free.
            BigDecimal freeQuantity = incomeTransaction.getQuantityChange().subtract(incomeTransaction.getQuantityRemain());
            BigDecimal quantityToPutOnBalanceSigned = incomeTransaction.calcQuantityRoundUp(amountToPutOnBalance);
            // Once the amount fits, what is left is set to zero, and the loop still goes on over
            // the later incomes.
            if (quantityToPutOnBalanceSigned.compareTo(freeQuantity) <= 0) {
                // There is enough free space to put the entire amount to the remaining balance
                BigDecimal newQuantityRemain = incomeTransaction.getQuantityRemain().add(quantityToPutOnBalanceSigned);
                incomeTransaction.setQuantityRemain(newQuantityRemain);
                amountToPutOnBalance = BigDecimal.ZERO;
                if (quantityToPutOnBalanceSigned.compareTo(freeQuantity) == 0) {
                    LOG.debug.format(rl, this::rlId, "Completely restored balance for bRegId %s: %s", incomeTransaction.getKey().getBRegId(), incomeTransaction);
                }
                continue;
            }
            // There is NOT enough space, so fill this income completely
            BigDecimal excessiveQuantity = quantityToPutOnBalanceSigned.subtract(freeQuantity);
            // The excess is put back on the next income
            incomeTransaction.setQuantityRemain(incomeTransaction.getQuantityChange());
            // Example: restoring 7 onto an income with 4 free fills it to its full change and
            // carries 3, converted back to primary units for the next income.
            amountToPutOnBalance = incomeTransaction.calcAmountLiters(excessiveQuantity);
            LOG.debug.format(rl, this::rlId, "Completely restored balance for bRegId %s: %s", incomeTransaction.getKey().getBRegId(), incomeTransaction);
        }
        // Anything left means the earlier incomes could not take it all; it is only logged and the
        // write-off is deleted regardless.
        if (amountToPutOnBalance.signum() > 0) {
            // This means that we did not have enough incomes to restore all the balance levels
            LOG.warn.format(rl, this::rlId, "Ignoring excessive balance after unprocessing write off (excessive amount: %s): %s", amountToPutOnBalance, savedTransaction);
        }
        // 2. delete actual transaction part from the list.

        savedTransaction.delete();
    }

    /**
     * Chooses the product data that quantities and capacities are computed from: the stored
     * product entity's v2 info when it exists, otherwise the item's own info. The item must carry
     * an alcCode, or requireNonNull throws before any lookup.
     */
    @NotNull
    private EgaisProductInfo getProductInfo(@NotNull EgaisAbstractDocumentItem item, @NotNull RepeatingLogger rl) {
        String alcCode = Objects.requireNonNull(item.getProductInfo().getAlcCode());
        EgaisProductInfo productInfo;
        final EgaisProductEntity productEntity = productEntitiesDao.getByAlcCode(alcCode);
        if (productEntity == null) {
            // No product entity, use the item's parameters
            productInfo = item.getProductInfo();
            LOG.debug.format(rl, this::rlId, "Product not found. Using product info from document: %s", productInfo);
        } else if (productEntity.getProductInfoV2() == null) {
            LOG.debug.format(rl, this::rlId, "Product has no v2 info. Using product info from document: %s", item.getProductInfo());
            productInfo = item.getProductInfo();
        } else {
            // Parameters from product entity, maybe more actual for this alcCode
            EgaisProductInfo entityProductInfo = productEntity.getProductInfoV2();
            // A differing capacity is only logged; the entity's capacity wins, so liters and
            // capacityLiters follow it rather than the document.
            if (!DecimalUtils.areEqual(entityProductInfo.getCapacity(), item.getProductInfo().getCapacity())) {
                LOG.debug.format(rl, this::rlId, "Product capacity in document item does not match current. Using %s instead of %s",
                        entityProductInfo, item.getProductInfo());
            }
            productInfo = entityProductInfo;
        }
        return productInfo;
    }

    /**
     * @return   request token from MDC
     */
    @Nullable
    private String rlId() {
        // Passed as the id supplier to every RepeatingLogger call here, and may be null when no
        // request token is set.
        return MdcUtils.getRequestToken();
    }
}
