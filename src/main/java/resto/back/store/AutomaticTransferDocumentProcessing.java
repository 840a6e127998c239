/*
 * Mirrors an automatic transfer document into linked documents on the external store of its single
 * store: a production document for dishes written off directly, and an outgoing invoice whose
 * linked incoming invoice is then processed. saveWithStatus is the only entry point and stores the
 * document in processingDocument, which every private method reads, so it has to run first. It
 * runs a chain of checks on edition, stores and flags, and any failed check other than the edition
 * check hard-deletes the linked documents and returns. Once every check passes, the new status
 * decides whether the linked documents are reverted to NEW, rebuilt and processed, or marked
 * DELETED.
 */
package resto.back.store;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.ProductValue;
import resto.chain.production.GoodRecord;
import resto.chain.production.ProductionService;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.front.processing.DocumentHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class AutomaticTransferDocumentProcessing<T extends AbstractStoreDocument<TItem> & PartiallyProcessableDocument<TItem, THeader> & AutomaticTransferDocument, TItem extends Entity & ProductSizeDocumentItem & ProductWithUnitDocumentItem, THeader extends DocumentHeader> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Holds the document passed to the latest saveWithStatus call and is null before it, despite
     * the annotation; one instance works on one document at a time.
     */
    @NotNull
    private T processingDocument = null;

    /**
     * Once every check passes, a status other than NEW, PROCESSED or DELETED matches no switch
     * case and leaves the linked documents untouched.
     */
    public void saveWithStatus(@NotNull T document, @NotNull DocumentStatus status) {
        processingDocument = document;

        // Outside the chain edition this returns before any check, so linked documents already
        // created are neither deleted nor updated.
        if (!EditionManager.INSTANCE.current().isChain())
            return;
        // Внутреннее перемещение следует выполнять только между двумя конкретными складами
        if (processingDocument.getAllStores().size() != 1) {
            // Zero or several stores drop previously created linked documents, so no stale
            // write-offs stay on an external store.
            deleteLinkedDocuments();
            return;
        }

        final Store internalStore = processingDocument.getAllStores().iterator().next();
        // A missing external GUID gives a null store here; a GUID that finds no entity is also
        // treated as null by the check below.
        final Store externalStore = internalStore.getExternalStoreGuid() == null ? null : RestoServiceLocator.get(EntityManager.class).get(Store.class, internalStore.getExternalStoreGuid());
        // The casts assume the document also implements ManualOrAutomaticDocument; a non-editable
        // or manual document loses its linked documents.
        if (!((ManualOrAutomaticDocument) processingDocument).isEditable() || !((ManualOrAutomaticDocument) processingDocument).isAutomatic() || externalStore == null) {
            deleteLinkedDocuments();
            return;
        }

        if (!internalStore.isUsedForInternalTransfers() || !externalStore.isUsedForInternalTransfers()) {
            LOG.warn.format("Stores[%s, %s] must be configured for automatic internal transfer. Processing as usual document.", internalStore, externalStore);
            deleteLinkedDocuments();
            return;
        }

        if (Objects.equals(internalStore.getDepartment(), externalStore.getDepartment())) {
            LOG.warn.format("Departments for stores[%s, %s] used by automatic internal transfer must be different." +
                    "Processing as usual document.", internalStore, externalStore);
            deleteLinkedDocuments();
            return;
        }

        // An external store that itself points to another external store is rejected, so only a
        // single step from internal to external store is processed.
        if (externalStore.getExternalStoreGuid() != null) {
            LOG.warn.format("External store %s configured for automatic internal transfer must not have external " +
                    "store.Processing as usual document.", externalStore);
            deleteLinkedDocuments();
            return;
        }

        // NEW only reverts linked documents and DELETED only changes their status, both keeping
        // the references, so a later PROCESSED call reuses the same documents.
        switch (status) {
            case NEW:
                unprocessWriteoffsFromExternalStore();
                break;
            case PROCESSED:
                processWriteoffsFromExternalStore(internalStore, externalStore);
                break;
            case DELETED:
                deleteWriteoffsFromExternalStore();
                break;
        }
    }

    /**
     * References stay set here, so mergeProductionDocument and mergeOutgoingInvoice find and
     * rebuild these same documents on the next processing.
     */
    private void unprocessWriteoffsFromExternalStore() {
        ProductionDocument productionDocument = processingDocument.getExternalProductionDocument();
        if (productionDocument != null) {
            if(LOG.isTraceEnabled()) {
                LOG.trace(String.format("Unprocessing ProductionDocument [%s] created by AutomaticTransferDocument [%s]", productionDocument, processingDocument));
            }
            productionDocument.saveWithStatus(DocumentStatus.NEW);
        }

        OutgoingInvoice outgoingInvoice = processingDocument.getExternalOutgoingInvoice();
        if (outgoingInvoice != null) {
            if(LOG.isTraceEnabled()) {
                LOG.trace(String.format("Unprocessing OutgoingInvoice [%s] created by AutomaticTransferDocument [%s]", outgoingInvoice, processingDocument));
            }
            outgoingInvoice.saveWithStatus(DocumentStatus.NEW);
        }
    }

    /**
     * Order is production document, then outgoing invoice, then its incoming invoice; both
     * documents on the internal side are processed with the internal store's representative
     * supplier.
     */
    private void processWriteoffsFromExternalStore(@NotNull Store internalStore, @NotNull Store externalStore) {
        final ProductionDocument doc = mergeProductionDocument(internalStore, externalStore);
        if (doc != null) {
            if(LOG.isTraceEnabled()) {
                LOG.trace(String.format("Processing ProductionDocument [%s] created by AutomaticTransferDocument [%s]", doc, processingDocument));
            }

            // The previous link is read before saving, so a newly created or replaced document can
            // be detected by comparing ids afterwards.
            final ProductionDocument existingDoc = processingDocument.getExternalProductionDocument();
            doc.saveAndProcess(internalStore.getRepresentativeSupplier(), getProductionDocumentProcessingDate());
            processingDocument.setExternalProductionDocument(doc);

            // When no document was linked before, or a different one is linked now,
            // setChangeLastModifyNode(false) is called on the transfer document.
            if (existingDoc == null || !existingDoc.getId().equals(doc.getId())) {
                processingDocument.setChangeLastModifyNode(false);
            }
        }

        // Unlike the production document, the invoice is never null and is processed even if no
        // goods came out of the items.
        final OutgoingInvoice outgoingInvoice = mergeOutgoingInvoice(internalStore, externalStore);
        if(LOG.isTraceEnabled()) {
            LOG.trace(String.format("Processing OutgoingInvoice [%s] created by AutomaticTransferDocument [%s]", outgoingInvoice, processingDocument));
        }

        final OutgoingInvoice existingOutgoingInvoice = processingDocument.getExternalOutgoingInvoice();
        outgoingInvoice.saveAndProcess(
            internalStore.getRepresentativeSupplier(),
            getOutgoingInvoiceProcessingDate()
        );
        processingDocument.setExternalOutgoingInvoice(outgoingInvoice);

        if (existingOutgoingInvoice == null || !existingOutgoingInvoice.getId().equals(outgoingInvoice.getId())) {
            processingDocument.setChangeLastModifyNode(false);
        }

        // The incoming invoice is processed for the external store's representative supplier on
        // the outgoing invoice's incoming date; if it is missing, only a warning is logged.
        IncomingInvoice incomingInvoice = outgoingInvoice.getLinkedIncomingInvoice();
        if (incomingInvoice != null) {
            incomingInvoice.setLastModifyNode(null);
            incomingInvoice.setChangeLastModifyNode(false);
            incomingInvoice.saveAndProcess(externalStore.getRepresentativeSupplier(), outgoingInvoice.getDateIncoming());
        } else {
            LOG.warn.format("IncomingInvoice for OutgoingInvoice [%s] was not created.", outgoingInvoice);
        }
    }

    /**
     * Marks the linked documents DELETED through their status but keeps the references, unlike
     * deleteLinkedDocuments, which calls delete() and clears them.
     */
    private void deleteWriteoffsFromExternalStore() {
        ProductionDocument productionDocument = processingDocument.getExternalProductionDocument();
        if (productionDocument != null) {
            if(LOG.isTraceEnabled()) {
                LOG.trace(String.format("Deleting ProductionDocument [%s] created by AutomaticTransferDocument [%s]", productionDocument, processingDocument));
            }
            productionDocument.saveWithStatus(DocumentStatus.DELETED);
        }

        OutgoingInvoice outgoingInvoice = processingDocument.getExternalOutgoingInvoice();
        if (outgoingInvoice != null) {
            if(LOG.isTraceEnabled()) {
                LOG.trace(String.format("Deleting OutgoingInvoice [%s] created by AutomaticTransferDocument [%s]", outgoingInvoice, processingDocument));
            }
            outgoingInvoice.saveWithStatus(DocumentStatus.DELETED);
        }
    }

    /**
     * Returns null after removing any linked production document when no item qualifies; otherwise
     * it reuses or creates the document, resets its header and rebuilds all items.
     */
    @Nullable
    private ProductionDocument mergeProductionDocument(@NotNull Store internalStore, @NotNull Store externalStore) {
        // Items go into a HashSet, so equal item entities collapse into one production line and
        // the lines come out in no fixed order.
        final Set<TItem> itemsNeedsToPrepare = Sets.newHashSet(Collections2.filter(processingDocument.getItems(),
                candidate -> AutomaticTransferDocumentProcessing.this.isItemNeedToPrepare(candidate, internalStore)
        ));

        if (itemsNeedsToPrepare.isEmpty()) {
            deleteLinkedProductionDocument();
            return null;
        }

        ProductionDocument doc = processingDocument.getExternalProductionDocument();
        if (doc == null) {
            doc = createNewProductionDocument(externalStore);
        }

        doc.setLastModifyNode(null);
        doc.setChangeLastModifyNode(false);
        // Both stores are the external store, so production happens entirely on the external side.
        doc.setStoreTo(externalStore);
        doc.setStoreFrom(externalStore);
        doc.setDateModified(new Date());
        doc.setDateIncoming(getProductionDocumentProcessingDate());
        doc.setAutomatic(true);
        doc.setEditable(true);
        doc.setCorrected(false);
        doc.setComment(
            LocalizationUtil.getMessage(
                RestoServerResources.DOCUMENT_CREATED_BASED_ON,
                LocalizationUtil.getEnumName(processingDocument.getType()), processingDocument.getDocumentNumber()
            )
        );
        doc.setDisableUserSaving(true);

        // Clearing before re-adding makes the production lines follow the current qualifying items
        // exactly; lines of items since removed disappear.
        doc.getModifiableItems().clear();
        for (TItem item : itemsNeedsToPrepare) {
            final ProductionDocumentItem productionItem = doc.addItem(item.getProduct(), item.getProductSize(), item.getAmountFactor(), item.getAmount());
            productionItem.setAmountUnit(item.getAmountUnit());
        }

        return doc;
    }

    /**
     * True only for a DISH whose assembly chart, valid at the production processing date, has a
     * DIRECT write-off strategy for the given store; a dish with no chart at that date gives
     * false.
     */
    private boolean isItemNeedToPrepare(@NotNull TItem item, @NotNull Store store) {
        Product product = item.getProduct();

        AssemblyChart productChart = RestoServiceLocator.get(AssemblyChartTable.class).getChart(item.getProduct(), getProductionDocumentProcessingDate());
        return product.getType() == ProductType.DISH
                && productChart != null
                && productChart.getWriteoffStrategyFor(store) == ProductWriteoffStrategy.DIRECT;
    }

    @NotNull
    private ProductionDocument createNewProductionDocument(@NotNull Store store) {
        // Dated with the transfer document's incoming date; mergeProductionDocument later
        // overwrites that date with the production processing date and fills the other fields.
        final ProductionDocument res = new ProductionDocument(processingDocument.getDateIncoming(), "", store, store);

        // The number is generated from the constructed document, so it can only be set after
        // construction.
        res.setDocumentNumber(DocumentService.getDocumentNumberManager().generateNew(res));
        res.setDateCreated(new Date());
        LOG.info(String.format("Creating new ProductionDocument[%s] for AutomaticTransferDocument [%s]", res, processingDocument));
        return res;
    }

    /**
     * Always returns an invoice, reusing the linked one when present, with its header reset and
     * all items rebuilt from the transfer document's current items.
     */
    @NotNull
    private OutgoingInvoice mergeOutgoingInvoice(@NotNull Store internalStore, @NotNull Store externalStore) {
        OutgoingInvoice outgoingInvoice = processingDocument.getExternalOutgoingInvoice();
        if (outgoingInvoice == null) {
            outgoingInvoice = createNewOutgoingInvoice();
        }

        outgoingInvoice.setLastModifyNode(null);
        outgoingInvoice.setChangeLastModifyNode(false);
        outgoingInvoice.setDateIncoming(getOutgoingInvoiceProcessingDate());
        outgoingInvoice.setSupplier(internalStore.getRepresentativeSupplier());
        outgoingInvoice.setDefaultStore(externalStore);
        outgoingInvoice.setCorrected(false);
        outgoingInvoice.setAutomatic(true);
        outgoingInvoice.setEditable(true);
        outgoingInvoice.setComment(LocalizationUtil.getMessage(RestoServerResources.DOCUMENT_CREATED_BASED_ON,
                LocalizationUtil.getEnumName(processingDocument.getType()),
                processingDocument.getDocumentNumber()));
        outgoingInvoice.setDateModified(new Date());
        outgoingInvoice.setDisableUserSaving(true);

        outgoingInvoice.getModifiableItems().clear();

        final PriceTable priceTable = PriceTable.getInstance();

        // Amounts are summed per product across all items, so lines of 2 and 3 for one product
        // become a single entry of 5.
        final Map<Product, BigDecimal> amounts = Maps.newHashMap();
        for (TItem item : processingDocument.getItems()) {
            final Product p = item.getProduct();
            if (amounts.containsKey(p)) {
                amounts.put(p, amounts.get(p).add(item.getAmount()));
            } else {
                amounts.put(p, item.getAmount());
            }
        }

        // Expands the summed products into goods using write-off strategies on the internal store
        // at the production processing date, not the invoice date.
        final List<GoodRecord> goodRecords = ProductionService.getGoodsListConsideringWriteoffStrategy(
                getProductionDocumentProcessingDate(),
                amounts,
                internalStore
        );

        for (GoodRecord good : goodRecords) {
            // The cost is looked up on the external store at the production processing date; a
            // missing value gives a zero sum for that line.
            final ProductValue goodCost = priceTable.getProductValue(new StoreProductPair(externalStore, good.getProduct()), getProductionDocumentProcessingDate());
            OutgoingInvoiceItem item = outgoingInvoice.addItem(
                good.getProduct(),
                internalStore,
                good.getAmount(),
                goodCost == null ? BigDecimal.ZERO : goodCost.getAverageProductSum(good.getAmount())
            );
            item.setAmountUnit(good.getUnit());
            // addItem receives the internal store, and this call then sets the line's store to the
            // external store.
            item.setStore(externalStore);
            // Runs last, after the unit and store are set on the line.
            item.recomputeAndUpdatePriceWithoutNds();
        }

        return outgoingInvoice;
    }

    /**
     * Derived from the transfer document's incoming date through DocumentService for the invoice
     * type, so it can differ from the production processing date for the same transfer.
     */
    private Date getOutgoingInvoiceProcessingDate() {
        return DateUtils.toDate(DocumentService.getDocumentProcessingDate(
            DocumentType.OUTGOING_INVOICE,
            DateUtils.toLocalDate(processingDocument.getDateIncoming()),
            DateUtils.toLocalDateTime(processingDocument.getDateIncoming())
        ));
    }

    private Date getProductionDocumentProcessingDate() {
        return DateUtils.toDate(DocumentService.getDocumentProcessingDate(
            DocumentType.PRODUCTION_DOCUMENT,
            DateUtils.toLocalDate(processingDocument.getDateIncoming()),
            DateUtils.toLocalDateTime(processingDocument.getDateIncoming())
        ));
    }

    @NotNull
    private OutgoingInvoice createNewOutgoingInvoice() {
        // Supplier and stores start as null; mergeOutgoingInvoice sets the supplier and default
        // store afterwards.
        final OutgoingInvoice res = new OutgoingInvoice(processingDocument.getDateIncoming(), "", null, null, null);

        res.setDocumentNumber(DocumentService.getDocumentNumberManager().generateNew(res));
        res.setDateCreated(new Date());
        LOG.info(String.format("Creating new OutgoingInvoice [%s] for AutomaticTransferDocument [%s]", res, processingDocument));
        return res;
    }

    /**
     * Hard-deletes both linked documents and clears the references, so a later processing creates
     * new documents with new numbers.
     */
    private void deleteLinkedDocuments() {
        deleteLinkedProductionDocument();
        deleteLinkedOutgoingInvoice();
    }

    private void deleteLinkedProductionDocument() {
        final ProductionDocument document = processingDocument.getExternalProductionDocument();
        if (document != null) {
            LOG.info(String.format("Deleting ProductionDocument [%s] created by AutomaticTransferDocument [%s]", document, processingDocument));
            document.delete();
            processingDocument.setExternalProductionDocument(null);
        }
    }

    private void deleteLinkedOutgoingInvoice() {
        final OutgoingInvoice document = processingDocument.getExternalOutgoingInvoice();
        if (document != null) {
            LOG.info(String.format("Deleting OutgoingInvoice [%s] created by AutomaticTransferDocument [%s]", document, processingDocument));
            document.delete();
            processingDocument.setExternalOutgoingInvoice(null);
        }
    }
}
