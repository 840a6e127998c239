/*
 * Lets a remote client save, confirm, reject and reopen incoming EGAIS invoices, and build a
 * regular incoming invoice from one. Saving restores the EGAIS-owned fields from the stored copy.
 * It can also align the supplier's price list and product alcohol codes with the invoice lines,
 * through updateSupplierPriceListsAndAlcCodes, applyChanges and addIfNotExists. Confirm and reject
 * both pass through sendEgaisInvoiceAct, which checks status, amounts and licensing before marking
 * the invoice TO_SEND. Building an incoming invoice converts each EGAIS line in
 * createInvoiceItems, using resolveRusProducer to pick a producer by INN and KPP.
 */
package resto.external.egais.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.store.Container;
import resto.back.store.DocumentHelper;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductTreeEntity;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.dao.LoadedEgaisReplyFormsDao;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.entities.EgaisAbstractQuery;
import resto.external.egais.model.entities.EgaisReplyFormA;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceItem;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceStatus;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DecimalUtils;
import resto.utils.Named;
import resto.utils.Util;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Public methods marked with Op are the operations published under the remote service name
 * "egaisIncomingInvoices"; the private static helpers are reached only through them.
 */
@RemoteService(name = "egaisIncomingInvoices")
public class EgaisIncomingInvoicesService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Saves client edits to an EGAIS invoice; the result tells whether the save happened or was
     * held back by pending supplier price-list or alcohol-code changes.
     */
    @Op(waitFlush = true)
    public EgaisInvoiceSaveResult saveEgaisIncomingInvoice(@Arg("egaisInvoice") @NotNull EgaisIncomingInvoice egaisInvoice,
                                                           @Arg("updateSupplierProducts") boolean updateSupplierProducts,
                                                           @Arg("allowSupplierProductsUpdate") boolean allowSupplierProductsUpdate) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // The stored copy is the reference for every field the client is not allowed to change
        // through this call.
        EgaisIncomingInvoice oldInvoice = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisIncomingInvoice.class, egaisInvoice.getId());

        // A confirmation status change is rejected outright, because confirm and reject go through
        // sendEgaisInvoiceAct with its own checks.
        if (!Objects.equals(egaisInvoice.getConfirmStatus(), oldInvoice.getConfirmStatus())) {
            throw RestoException.format("Failed to change egais status from %s to %s", oldInvoice.getConfirmStatus(), egaisInvoice.getConfirmStatus());
        }
        // The fields from here down are restored silently from the stored copy, so client values
        // for EGAIS reply data, reply id and processing date are discarded.
        if (!Objects.equals(egaisInvoice.getEgaisConfirmData(), oldInvoice.getEgaisConfirmData())) {
            egaisInvoice.setEgaisConfirmData(oldInvoice.getEgaisConfirmData());
        }
        if (!Objects.equals(egaisInvoice.getTicketActReceiveData(), oldInvoice.getTicketActReceiveData())) {
            egaisInvoice.setTicketActReceiveData(oldInvoice.getTicketActReceiveData());
        }
        if (!Objects.equals(egaisInvoice.getSupplierConfirmData(), oldInvoice.getSupplierConfirmData())) {
            egaisInvoice.setSupplierConfirmData(oldInvoice.getSupplierConfirmData());
        }
        if (!Objects.equals(egaisInvoice.getTicketActProcessData(), oldInvoice.getTicketActProcessData())) {
            egaisInvoice.setTicketActProcessData(oldInvoice.getTicketActProcessData());
        }
        if (!Objects.equals(egaisInvoice.getReplyId(), oldInvoice.getReplyId())) {
            egaisInvoice.setReplyId(oldInvoice.getReplyId());
        }
        if (!Objects.equals(egaisInvoice.getDateProcessedByEgais(), oldInvoice.getDateProcessedByEgais())) {
            egaisInvoice.setDateProcessedByEgais(oldInvoice.getDateProcessedByEgais());
        }
        // Status is also kept as stored; only editEgaisInvoice and sendEgaisInvoiceAct move it.
        if (egaisInvoice.getStatus() != oldInvoice.getStatus()) {
            egaisInvoice.setStatus(oldInvoice.getStatus());
        }

        EgaisInvoiceSaveResult saveResult = new EgaisInvoiceSaveResult();
        // The supplier sync may turn the save off when changes are found but not allowed; in that
        // case nothing is persisted and the filled change maps return to the caller.
        if (updateSupplierProducts) {
            updateSupplierPriceListsAndAlcCodes(egaisInvoice, allowSupplierProductsUpdate, saveResult);
            if (!saveResult.isInvoiceSaved()) {
                return saveResult;
            }
        }
        // The saved event fires before the merge, so listeners see the invoice with the restored
        // fields but before the modification info below is set.
        EgaisDocumentsEvents.fireEgaisInvoiceSavedEvent(egaisInvoice);

        // Modification info comes from the current terminal session operation, and reprocessLocal
        // runs only after the merge has stored the entity.
        egaisInvoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        egaisInvoice.mergeSaveOrUpdate();
        egaisInvoice.reprocessLocal();

        return saveResult;
    }

    /**
     * Confirms the invoice: sendEgaisInvoiceAct validates and marks it TO_SEND with CONFIRMED,
     * then one of two events fires depending on whether actual amounts differ.
     */
    @Op(waitFlush = true)
    @NotNull
    public EgaisIncomingInvoice confirmEgaisInvoice(@Arg("egaisInvoiceId") @NotNull Guid egaisInvoiceId) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        EgaisIncomingInvoice egaisInvoice = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisIncomingInvoice.class, egaisInvoiceId);

        sendEgaisInvoiceAct(egaisInvoice, EgaisIncomingInvoiceConfirmStatus.CONFIRMED);

        // An invoice whose actual amounts were changed gets the separate "confirmed with changes"
        // event; otherwise the plain confirmed event fires.
        if (egaisInvoice.isActualAmountsChanged()) {
            EgaisDocumentsEvents.fireEgaisInvoiceConfirmedWithChangesEvent(egaisInvoice);
        } else {
            EgaisDocumentsEvents.fireEgaisInvoiceConfirmedEvent(egaisInvoice);
        }
        return egaisInvoice;
    }

    /**
     * Rejects the invoice through the same validation path as confirmation, with DISCARDED status,
     * then fires the rejected event.
     */
    @Op(waitFlush = true)
    @NotNull
    public EgaisIncomingInvoice rejectEgaisInvoice(@Arg("egaisInvoiceId") @NotNull Guid egaisInvoiceId) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        EgaisIncomingInvoice egaisInvoice = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisIncomingInvoice.class, egaisInvoiceId);

        sendEgaisInvoiceAct(egaisInvoice, EgaisIncomingInvoiceConfirmStatus.DISCARDED);

        EgaisDocumentsEvents.fireEgaisInvoiceRejectedEvent(egaisInvoice);

        return egaisInvoice;
    }

    /**
     * Reopens a repealed invoice for another round of editing and confirmation.
     */
    @Op(waitFlush = true)
    @NotNull
    public EgaisIncomingInvoice editEgaisInvoice(@Arg("egaisInvoiceId") @NotNull Guid egaisInvoiceId) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        EgaisIncomingInvoice egaisInvoice = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisIncomingInvoice.class, egaisInvoiceId);

        // Only a repealed status passes; any other status raises a displayable error naming the
        // current status.
        if (!egaisInvoice.getStatus().isRepealed()) {
            throw DisplayableException.error(RestoServerErrors.EgaisDocumentIsNotEditable, LocalizationUtil.getEnumName(egaisInvoice.getStatus()));
        }

        // RECEIVED together with NO_ACK puts the invoice back where sendEgaisInvoiceAct accepts
        // it, since that method requires RECEIVED unless the status is
        // CHANGED_ACT_REJECTED_BY_EGAIS.
        egaisInvoice.setConfirmStatus(EgaisIncomingInvoiceConfirmStatus.RECEIVED);
        egaisInvoice.setStatus(EgaisIncomingInvoiceStatus.NO_ACK);
        egaisInvoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        EgaisDocumentsEvents.fireEgaisInvoiceEditedAgainEvent(egaisInvoice);

        return egaisInvoice;
    }

    /**
     * Builds an incoming invoice from the EGAIS invoice; when warnings are enabled it first
     * refuses while EGAIS queries for this invoice are still outstanding.
     */
    @Op
    public IncomingInvoice createInvoice(@Arg("egaisInvoice") @NotNull EgaisIncomingInvoice egaisInvoice) {

        //Есть запросы по этой накладной
        if (ServiceMethodCaller.getValidationContext().isEnableWarnings()) {
            // sendNewQueriesV2 returns the queries sent for this invoice; a non-empty list means
            // results are awaited, and the error lists each query caption on its own line with the
            // waybill number and date.
            List<EgaisAbstractQuery<?>> queries = EgaisDocumentsService.sendNewQueriesV2(egaisInvoice);
            if (!queries.isEmpty()) {
                throw DisplayableException.build(null, true, null,
                        RestoServerErrors.EgaisWaitQueryResults,
                        egaisInvoice.getWbNumber(),
                        egaisInvoice.getWbDate(),
                        queries.stream().map(EgaisAbstractQuery::formatFullCaption).collect(Collectors.joining("\n"))
                );
            }
        }
        // дата документа для проведения
        final Date dateIncoming = Util.requireNonNull(egaisInvoice.getDateIncoming(), String.format("%s dateIncoming must be not null", egaisInvoice));
        final User supplier = egaisInvoice.getSupplier();
        final Date currentDateIncoming = TerminalSessionImpl.getOpDate();
        // The processing date is derived from the EGAIS incoming date and the operation date by
        // the document service rules for incoming invoices, and is used for both the document date
        // and the incoming date.
        final Date invoiceDate = DocumentService.getDocumentProcessingDate(DocumentType.INCOMING_INVOICE, dateIncoming, currentDateIncoming);
        final IncomingInvoice invoice = new IncomingInvoice(invoiceDate, supplier, "");
        invoice.setIncomingDate(invoiceDate);
        // The payment due date depends on supplier terms, so it is left unset when the EGAIS
        // invoice has no supplier.
        if(supplier != null) {
            invoice.setDueDate(DocumentHelper.getPaymentDate(invoiceDate, supplier));
        }
        final OperationInfo operationInfo = TerminalSessionImpl.getOperationInfo();
        invoice.setCreatedInfo(operationInfo);
        invoice.setModifiedInfo(operationInfo);

        invoice.setTransportInvoiceNumber(egaisInvoice.getWbNumber());
        // Without a store on the EGAIS invoice the new invoice keeps its default store, and every
        // line created below takes invoice.getDefaultStore().
        if (egaisInvoice.getStore() != null) {
            invoice.setDefaultStore(egaisInvoice.getStore());
        }
        // The waybill number fills both the transport invoice number and the incoming document
        // number.
        invoice.setIncomingDocumentNumber(egaisInvoice.getWbNumber());
        invoice.setComment(egaisInvoice.getComment());

        // Lines are added after the default store is set, because each line copies it at creation.
        createInvoiceItems(invoice, egaisInvoice);
        // номер документа проставляем только вне сетевой редакции

        if (!EditionManager.INSTANCE.isCurrentEditionChain()) {
            // A document number is assigned only outside the chain edition.
            invoice.setDocumentNumber(DocumentService.getNewDocumentNumber(invoice));
        }

        LOG.info(String.format("Invoice based on egais invoice was created: %s, %s", invoice, egaisInvoice));

        // Listeners receive the id of the new invoice together with the source EGAIS invoice.
        EgaisDocumentsEvents.fireIncomingInvoiceCreatedEvent(egaisInvoice, invoice.getId());

        return invoice;
    }

    /**
     * Shared validation and status change for confirm and reject; runs in a transaction and
     * changes only the EGAIS invoice.
     */
    @Transactional
    private static void sendEgaisInvoiceAct(@NotNull EgaisIncomingInvoice egaisInvoice, @NotNull EgaisIncomingInvoiceConfirmStatus newStatus) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // отклоненный документ с исправлением мы можем конфигурировать сколько угодно раз
        if (egaisInvoice.getStatus() != EgaisIncomingInvoiceStatus.CHANGED_ACT_REJECTED_BY_EGAIS
                && egaisInvoice.getConfirmStatus() != EgaisIncomingInvoiceConfirmStatus.RECEIVED) {
            // Reached when the invoice is neither in CHANGED_ACT_REJECTED_BY_EGAIS status nor in
            // RECEIVED confirmation status, i.e. an act was already sent and not rejected.
            throw DisplayableException.message(RestoServerErrors.EgaisCannotSendAlreadySentDocument, LocalizationUtil.getEnumName(egaisInvoice.getStatus()))
                    .format("Cannot send new changed act for invoice in status %s/%s: must be %s: %s",
                            egaisInvoice.getStatus(), egaisInvoice.getConfirmStatus(), EgaisIncomingInvoiceConfirmStatus.RECEIVED, egaisInvoice);
        }
        // Only confirmation needs a positive actual amount; a rejection with all actual amounts
        // zero still proceeds.
        if (newStatus == EgaisIncomingInvoiceConfirmStatus.CONFIRMED && !egaisInvoice.isInvoiceHasPositiveActualAmount()) {
            throw DisplayableException.error(RestoServerErrors.Document_has_no_positive_items_unable_to_process);
        }

        // The status must also be one of the editable statuses, a separate check from the one
        // above.
        if (!egaisInvoice.getStatus().isEditable()) {
            throw DisplayableException
                    .message(RestoServerErrors.EgaisCannotSendAlreadySentDocument, LocalizationUtil.getEnumName(egaisInvoice.getStatus()))
                    .format(
                            "Bad invoice status: %s. Must be one of: %s",
                            egaisInvoice.getStatus(),
                            EgaisIncomingInvoiceStatus.getEditableStatuses()
                    );
        }

        // Licensing is checked both for EGAIS in general and for the FSRAR id the invoice came
        // from, before any field is changed.
        EgaisLicensingHelper.assertEgaisIsLicensed();
        EgaisLicensingHelper.assertFsRarIdIsLicensed(egaisInvoice.getSourceRarId());

        // updating and update bracket the field changes; TO_SEND marks the act as queued for
        // sending with the new confirmation status.
        egaisInvoice.updating();
        egaisInvoice.setConfirmStatus(newStatus);
        egaisInvoice.setStatus(EgaisIncomingInvoiceStatus.TO_SEND);
        egaisInvoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        egaisInvoice.update();
    }

    /**
     * Converts every EGAIS line into an incoming invoice line, scaling amounts by container size
     * and attaching producer, VAT percent, supplier product and comment.
     */
    @Transactional
    private static void createInvoiceItems(@NotNull IncomingInvoice invoice, @NotNull EgaisIncomingInvoice egaisInvoice) {
        // from egais to invoice
        for (int num = 1; num < egaisInvoice.getItems().size() + 1; num++) {
            // The loop counter runs from 1 to the item count, while the line number stored on the
            // new item comes from egaisItem.getNum().
            EgaisIncomingInvoiceItem egaisItem = egaisInvoice.getItems().get(num - 1);

            // A missing product, price, amount or actual amount stops the whole conversion with a
            // message naming the item.
            final Product product = Util.requireNonNull(egaisItem.getProduct(), String.format("product must be not null for item %s", egaisItem));
            final Product supplierProduct = egaisItem.getSupplierProduct();

            Guid containerId = egaisItem.getContainerId();

            Container container;
            // A null or empty container id means the amounts are already in base units.
            if (containerId == null || containerId.equals(Guid.EMPTY)) {
                container = null;
            } else {
                container = product.getContainerById(containerId);
            }

            final BigDecimal price = Util.requireNonNull(egaisItem.getPrice(), String.format("price must be not null for item %s", egaisItem));
            final BigDecimal amount = Util.requireNonNull(egaisItem.getAmount(), String.format("actualAmount must be not null for item %s", egaisItem));
            // With a container, amounts are multiplied by its count; for example 2 boxes of 6 give
            // an invoice amount of 12, and actual amount is scaled the same way.
            final BigDecimal invoiceAmount = container == null ? amount : DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(amount, container.getCount());
            final BigDecimal actualAmount = Util.requireNonNull(egaisItem.getActualAmount(), String.format("actualAmount must be not null for item %s", egaisItem));
            final BigDecimal invoiceActualAmount = container == null ? actualAmount : DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(actualAmount, container.getCount());

            // The line sum is amount times price in EGAIS units, not container-scaled; for example
            // 2 boxes at 500 each give 1000 while the amount is 12.
            IncomingInvoiceItem item = new IncomingInvoiceItem(
                    invoice,
                    egaisItem.getNum(),
                    product,
                    invoice.getDefaultStore(),
                    price,
                    invoiceAmount,
                    DecimalUtils.MATH_MONEY_STRATEGY.multiply(amount, price),
                    egaisItem.getAmountUnit(),
                    egaisItem.getAmountUnit(),
                    containerId);
            // попробуем определить производителя по иерархии для российских производителей
            User producerImporterFromProductInfo = resolveRusProducer(product, egaisItem.getProductInfo(), egaisItem.getARegId());
            // The producer is set only when one of the three lookups in resolveRusProducer
            // matches; otherwise the item keeps whatever IncomingInvoiceItem sets by default.
            if (producerImporterFromProductInfo != null) {
                item.setProducer(producerImporterFromProductInfo);
            }
            item.setActualAmount(invoiceActualAmount);
            // установим процент ндс, соответствующий продукту
            if (egaisItem.getProduct() != null && egaisItem.getProduct().getTaxCategory() != null) {
                item.setNdsPercent(egaisItem.getProduct().getTaxCategory().getVatPercent());
            }
            item.setSumWithoutNds(item.getSumWithoutNds());

            // A null supplier product leaves the item's default supplier product untouched.
            if (supplierProduct != null) {
                item.setSupplierProduct(supplierProduct);
            }
            item.setComment(egaisItem.getComment());

            // Lines are appended in EGAIS line order to the invoice's modifiable item list.
            invoice.getModifiableItems().add(item);
        }
    }

    /**
     * Россйиский ли участник сделки
     * По номеру сделки проверяем есть ли она в А форме, поставщик может отличаться от первоначального участика сделки
     * 1. По первоначальному участнику (по ИНН + КПП)
     * 2. По импортеру
     * 3. По производителю
     */
    @Nullable
    private static User resolveRusProducer(@NotNull Product product,
                                           @NotNull EgaisProductInfo productInfo,
                                           @NotNull String aRegId) {

        // Form A is found by the item's registration id; when none is loaded, the original-client
        // step is skipped.
        EgaisReplyFormA formA = RestoServiceLocator.get(LoadedEgaisReplyFormsDao.class).getByARegId(aRegId);

        // All three candidates are resolved, and firstNotNull picks them in this order: original
        // client from form A, then importer, then producer.
        User original = formA == null ? null : resolveProducerByOrgInfo(product, formA.getOriginalClient());
        User importer = resolveProducerByOrgInfo(product, productInfo.getImporter());
        User producer = resolveProducerByOrgInfo(product, productInfo.getProducer());

        return CollectionsUtil.firstNotNull(original, importer, producer);
    }

    /**
     * Поиск производителя у продукта по информации о его владельце
     * Если у него найдено несколько контрагентов с одним ИНН и КПП возвращаем первого из отсортированных по имени
     */
    @Nullable
    private static User resolveProducerByOrgInfo(@NotNull Product product, @Nullable EgaisOrganizationInfo info) {
        // No organization info, or a product without a producers list, means no match.
        if (info == null) return null;

        if (product.getProducers() == null) return null;

        // A producer matches when its taxpayer id is set and equals the INN and its accounting
        // reason code equals the KPP; two null KPP values count as equal.
        List<User> users = product.getProducers()
                .stream()
                .filter(user -> user.getTaxpayerIdNumber() != null
                        && Objects.equals(user.getTaxpayerIdNumber(), info.getInn())
                        && Objects.equals(user.getAccountingReasonCode(), info.getKpp()))
                .sorted(Named.COMPARATOR)
                .collect(Collectors.toList());
        if (users.isEmpty()) return null;
        if (users.size() == 1) return users.iterator().next();

        // With several matches a warning lists them, and the first by name is still returned.
        LOG.warn.format("Found several counterparties with the same INN and KPP: %s", users);

        return users.iterator().next();
    }

    /**
     * Compares the invoice lines with the supplier's price list valid at the waybill date and
     * fills four change maps in saveResult; the changes are applied only when
     * allowSupplierProductsUpdate is set.
     */
    @Transactional
    private static void updateSupplierPriceListsAndAlcCodes(@NotNull EgaisIncomingInvoice invoice,
                                                            boolean allowSupplierProductsUpdate,
                                                            EgaisInvoiceSaveResult saveResult) {
        // The result starts as saved, so an invoice without a supplier or without a price list for
        // the waybill date is saved with no sync.
        saveResult.setInvoiceSaved(true);

        final Map<Product, String> productsWithAlcCodeToRemove = saveResult.getProductsWithAlcCodeToRemove();
        final Map<Product, String> productsWithAlcCodeToAdd = saveResult.getProductsWithAlcCodeToAdd();
        final Map<Product, SupplierPriceListItem> priceItemsToAdd = saveResult.getPriceItemsToAdd();
        final Map<Product, SupplierPriceListItem> priceItemsToRemove = saveResult.getPriceItemsToRemove();

        final User supplier = invoice.getSupplier();
        if (supplier == null) {
            return;
        }
        final Date dateCreation = invoice.getWbDate();

        final SupplierPriceList priceList = RestoServiceLocator.get(SupplierPriceListTable.class).getByDate(supplier, dateCreation);
        if (priceList == null) {
            return;
        }

        // Price list items grouped by supplier product give the existing mapping for each supplier
        // product.
        final Map<Product, List<SupplierPriceListItem>> priceListItemsBySupplierProduct = priceList
                .getItems()
                .stream()
                .collect(Collectors.groupingBy(SupplierPriceListItem::getSupplierProduct));

        // Items whose supplier product has no alcohol code are filtered out first, because
        // groupingBy rejects null keys.
        final Map<String, List<Product>> productsByEgaisAlcoCode = priceList
                .getItems()
                .stream()
                .filter(priceItem -> priceItem.getSupplierProduct().getEgaisAlcCode() != null)
                .map(SupplierPriceListItem::getSupplierProduct)
                .collect(Collectors.groupingBy(ProductTreeEntity::getEgaisAlcCode));

        for (EgaisIncomingInvoiceItem item : invoice.getItems()) {

            final Product product = item.getProduct();
            final Product supplierProduct = item.getSupplierProduct();
            // A null container id becomes Guid.EMPTY so it compares the same way as stored price
            // list items with no container.
            final Guid containerId = item.getContainerId() == null ? Guid.EMPTY : item.getContainerId();

            // Lines lacking either product or supplier product take no part in the sync.
            if (product == null || supplierProduct == null) {
                continue;
            }

            Container container;
            // A container id that the product does not have aborts the save with an exception.
            if (!containerId.equals(Guid.EMPTY)) {
                container = product.getContainerById(containerId);
                if (container == null) {
                    throw RestoException.format("Failed to find container with id=%s in %s", containerId, product);
                }
            }

            // сведения о продукте
            final SupplierPriceListItem newItem = new SupplierPriceListItem(
                    product,
                    supplierProduct,
                    containerId,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO);

            List<SupplierPriceListItem> existingItems = priceListItemsBySupplierProduct.get(supplierProduct);
            // Conflicts between items for the same supplier product are judged by native product
            // only, so a second line with the same mapping but another container keeps the first
            // item silently.
            final BiPredicate<SupplierPriceListItem, SupplierPriceListItem> eqByNativeProductPredicate =
                    (existingItem, addItem) -> Objects.equals(existingItem.getNativeProduct(), addItem.getNativeProduct());

            // No existing item means a new mapping is proposed; a conflicting second proposal for
            // the same supplier product throws.
            if (existingItems == null || existingItems.isEmpty()) {
                // по поставщику пока сведений об этом продукте нет
                addIfNotExists("priceItemsToAdd", priceItemsToAdd, newItem.getSupplierProduct(), newItem, eqByNativeProductPredicate);
            } else if (existingItems.size() == 1) {
                // по поставщику уже есть сведения об этом продукте
                SupplierPriceListItem oldItem = existingItems.iterator().next();
                // A single existing item is replaced only if its native product or container
                // differs; for example the same product now in a box container yields one add and
                // one remove.
                if (!Objects.equals(newItem.getNativeProduct(), oldItem.getNativeProduct()) || !Objects.equals(newItem.getContainerId(), oldItem.getContainerId())) {
                    // но ссылка на продукт или фасовка другая
                    addIfNotExists("priceItemsToAdd", priceItemsToAdd, newItem.getSupplierProduct(), newItem, eqByNativeProductPredicate);
                    addIfNotExists("priceItemsToRemove", priceItemsToRemove, oldItem.getSupplierProduct(), oldItem, eqByNativeProductPredicate);
                }
            } else { // > 1
                // ошибка в данных, мы не можем определиться, какая строка в прайсе - актуальна
                addIfNotExists("priceItemsToAdd", priceItemsToAdd, newItem.getSupplierProduct(), newItem, eqByNativeProductPredicate);
                // With several existing items for one supplier product, all of them are queued for
                // removal; putIfAbsent keeps the first per key, and removal in applyChanges works
                // by supplier product key anyway.
                for (SupplierPriceListItem oldItem : existingItems) {
                    priceItemsToRemove.putIfAbsent(oldItem.getSupplierProduct(), oldItem);
                }
            }


            // установка алкокода из накладной
            String egaisAlcCode = item.getProductInfo().getAlcCode() == null ? null : item.getProductInfo().getAlcCode();
            // Lines without an alcohol code leave product codes unchanged.
            if (egaisAlcCode != null) {
                // Lookup is against supplier products in the price list; no match proposes setting
                // this code on the line's supplier product.
                List<Product> existingProducts = productsByEgaisAlcoCode.get(item.getProductInfo().getAlcCode());
                if (existingProducts == null || existingProducts.isEmpty()) {
                    // в прайс-листе нет продуктов с этим алкокодом
                    addIfNotExists("productsWithAlcCodeToAdd", productsWithAlcCodeToAdd, supplierProduct, egaisAlcCode, Objects::equals);
                } else if (existingProducts.size() == 1) {
                    // в прайс-листе один продукт с этим алкокодом
                    Product oldProduct = existingProducts.iterator().next();
                    // If the code belongs to another product, that product is queued to lose it
                    // and the line's supplier product to gain it.
                    if (!Objects.equals(oldProduct, supplierProduct)) {
                        // но это другой продукт
                        addIfNotExists("productsWithAlcCodeToAdd", productsWithAlcCodeToAdd, supplierProduct, egaisAlcCode, Objects::equals);
                        addIfNotExists("productsWithAlcCodeToRemove", productsWithAlcCodeToRemove, oldProduct, egaisAlcCode, Objects::equals);
                    }
                } else { // > 1
                    // ошибка в данных, мы не можем определиться, какой алкокод - актуален
                    addIfNotExists("productsWithAlcCodeToAdd", productsWithAlcCodeToAdd, supplierProduct, egaisAlcCode, Objects::equals);
                    // Several products sharing the code are all queued to lose it; the same
                    // product proposed with two different codes throws in addIfNotExists.
                    for (Product oldProduct : existingProducts) {
                        addIfNotExists("productsWithAlcCodeToRemove", productsWithAlcCodeToRemove, oldProduct, egaisAlcCode, Objects::equals);
                    }
                }
            }
        }

        // если есть изменения в прайслисте поставщика или алкокоды у продуктов,
        // то применяем их только при allowSupplierProductsUpdate, иначе накладная не сохраняется
        if (   !productsWithAlcCodeToAdd.isEmpty()
            || !productsWithAlcCodeToRemove.isEmpty()
            || !priceItemsToAdd.isEmpty()
            || !priceItemsToRemove.isEmpty()
        ) {
            // Any pending change either gets applied now or turns the save off, leaving the maps
            // filled so the caller can show them and retry with permission.
            if (allowSupplierProductsUpdate) {
                applyChanges(priceList, saveResult);
                saveResult.setInvoiceSaved(true);
            } else {
                saveResult.setInvoiceSaved(false);
            }
        }
    }

    /**
     * Applies the four change maps collected in saveResult to products and the supplier price
     * list.
     */
    private static void applyChanges(@NotNull SupplierPriceList priceList, @NotNull EgaisInvoiceSaveResult saveResult) {
        final Map<Product, String> productsWithAlcCodeToRemove = saveResult.getProductsWithAlcCodeToRemove();
        final Map<Product, String> productsWithAlcCodeToAdd = saveResult.getProductsWithAlcCodeToAdd();
        final Map<Product, SupplierPriceListItem> priceItemsToAdd = saveResult.getPriceItemsToAdd();
        final Map<Product, SupplierPriceListItem> priceItemsToRemove = saveResult.getPriceItemsToRemove();

        LOG.info(String.format("Deleting egaisAlcCode for products: %s", productsWithAlcCodeToRemove.values()));
        // Codes are cleared before new ones are set, so a product that appears in both maps ends
        // with its new code.
        productsWithAlcCodeToRemove.forEach((product, egaisAlcCode) -> product.setEgaisAlcCode(null));

        LOG.info(String.format("Adding egaisAlcCode: %s", productsWithAlcCodeToAdd));
        productsWithAlcCodeToAdd.forEach(ProductTreeEntity::setEgaisAlcCode);

        // The price list is modified between updating and update.
        priceList.updating();

        LOG.info(String.format("Deleting SupplierPriceListItems: %s", priceItemsToRemove.values()));
        // Removal matches by supplier product key, so every item for a listed supplier product is
        // dropped, not only the item stored in the map.
        priceList.getAllItems().removeIf(item -> priceItemsToRemove.containsKey(item.getSupplierProduct()));

        LOG.info(String.format("Adding SupplierPriceListItems: %s", priceItemsToAdd.values()));
        // New items go in after removal, so a supplier product present in both maps ends up with
        // just its new item.
        priceList.getAllItems().addAll(priceItemsToAdd.values());

        priceList.update();
    }

    /**
     * Puts a value under a key unless one is present; an equal value per the predicate is
     * accepted, a different one throws with the description naming the map.
     */
    private static <TKey, TValue> void addIfNotExists(@NotNull String description, @NotNull Map<TKey, TValue> map,
                                                      @NotNull TKey key, @NotNull TValue value,
                                                      BiPredicate<TValue, TValue> equalityPredicate) {
        // putIfAbsent returns the previous value, or null when the key was new and the value was
        // stored.
        TValue oldValue = map.putIfAbsent(key, value);
        if (oldValue != null && !equalityPredicate.test(oldValue, value)) {
            throw RestoException.format("%s: failed to add %s->%s. Value %s already exists for this key", description, key, value, oldValue);
        }
    }
}
