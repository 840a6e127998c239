/*
 * Turns Kontur EDI messages and local saves into status changes on incoming invoices tied to EDI
 * orders. A despatch advice looks up the order it references and finds or creates the invoice
 * identified by the advice's own number and date. While that invoice is still CREATED, the advice
 * fills its supplier, store, delivery data and items. Saving the invoice as PROCESSED writes a
 * receiving advice message and moves it to TO_SEND. A send confirmation moves it to SENT, and an
 * invoice message referring to the despatch advice moves it to PAID. Every entry point checks the
 * current processing status and throws EdiDocumentException when a message arrives out of order.
 */
package resto.edi.documents.processing;

import static resto.core.RestoServiceLocator.get;
import static resto.localization.LocalizationUtil.getMessage;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentCreating;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentDespatch;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentInvoice;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentProcessing;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentToSend;
import static resto.localization.generated.RestoServerErrors.ErrorToCreateInvoiceDuplicatedDesadv;
import static resto.localization.generated.RestoServerErrors.ErrorToFindInvoiceByKonturDocumentIdentifier;
import static resto.localization.generated.RestoServerErrors.ErrorToFindOrderByKonturDocumentIdentifier;
import static resto.localization.generated.RestoServerErrors.ErrorToSendEdiDocument;
import static resto.localization.generated.RestoServerErrors.FailedToDetermineBuyerGln;
import static resto.localization.generated.RestoServerErrors.NullDespatchIdInInvoice;
import static resto.localization.generated.RestoServerErrors.NullOrderIdInDespatch;
import static resto.localization.generated.RestoServerErrors.NullSupplierGln;
import static resto.localization.generated.RestoServerErrors.WarnDocumentSent;
import static resto.localization.generated.RestoServerResources.DOCUMENT_CREATED_BASED_ON_ORDER;
import static resto.localization.generated.RestoServerResources.DOCUMENT_CREATED_BASED_ON_ORDER_WITH_COMMENT;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.employees.dao.UsersDao;
import resto.back.store.Container;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.back.store.dao.LoadedProductsDao;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.Guid;
import resto.edi.documents.EdiAdditionalItem;
import resto.edi.documents.EdiDocumentEventsHelper;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiInvoiceStatus;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.InvoiceDeliveryInfo;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.systems.EdiSystem;
import resto.edi.transfer.KonturMessageFileService;
import resto.edi.transfer.parser.KonturHelper;
import resto.edi.transfer.parser.KonturMessageAssembler;
import resto.edi.transfer.parser.dto.ContractorDTO;
import resto.edi.transfer.parser.dto.DespatchAdviceDTO;
import resto.edi.transfer.parser.dto.DespatchAdviceItemDTO;
import resto.edi.transfer.parser.dto.DocumentIdentifierDTO;
import resto.edi.transfer.parser.dto.EDIMessage;
import resto.edi.transfer.parser.dto.InvoiceDTO;
import resto.edi.transfer.parser.dto.ReceivingAdviceDTO;
import resto.front.User;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

/**
 * Every step after a lookup writes to the persisted EdiIncomingInvoice, so a later step sees the
 * status the earlier one saved: CREATED, then PROCESSED, TO_SEND, SENT and PAID.
 */
public class KonturInvoiceProcessing implements KonturInvoiceProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Called when the document is saved with a new status. NEW only logs, except that unexpected
     * processing statuses such as TO_SEND throw ErrorDocumentCreating. PROCESSED moves CREATED or
     * PROCESSED invoices to PROCESSED and may send them at once, logs SENT, PAID and TO_SEND as
     * reprocessing, and throws for anything else. DELETED and all other statuses only log or do
     * nothing.
     */
    @Override
    public void processDocumentSaving(@NotNull EdiIncomingInvoice invoice, @NotNull DocumentStatus newStatus) {

        switch (newStatus) {
            case NEW:
                switch (invoice.getProcessingStatus()) {
                    case CREATED:
                        LOG.info(String.format("Created new EDI invoice: %s", invoice));
                        break;
                    case PROCESSED:
                    case SENT:
                    case PAID:
                        LOG.info(String.format("The EDI invoice: %s is unprocessed from %s state", invoice, invoice.getProcessingStatus()));
                        break;
                    default:
                        throw new EdiDocumentException(
                                invoice, getMessage(ErrorDocumentCreating, invoice.getProcessingStatus())
                        );
                }
                break;

            case PROCESSED:
                switch (invoice.getProcessingStatus()) {
                    case CREATED:
                    case PROCESSED:
                        // Only a non-replicating server and an invoice that carries an EDI
                        // identifier send the receiving advice here. Any other invoice just
                        // becomes PROCESSED.
                        if(!ServerInstance.getCurrent().isReplicatingRMS() && invoice.getEdiId() != null) {
                            LOG.info(String.format("The EDI invoice: %s is processed and ready to send", invoice));
                            // The status must be PROCESSED before processInvoiceToSend runs,
                            // because that method rejects every other status, including CREATED.
                            invoice.setProcessingStatus(EdiInvoiceStatus.PROCESSED);
                            processInvoiceToSend(invoice);
                        } else {
                            LOG.info(String.format("The EDI invoice: %s is processed", invoice));
                            invoice.setProcessingStatus(EdiInvoiceStatus.PROCESSED);
                        }
                        break;
                    case SENT:
                    case PAID:
                    case TO_SEND:
                        LOG.info(String.format("The EDI invoice: %s is reprocessed from %s state", invoice, invoice.getProcessingStatus()));
                        break;
                    default:
                        throw new EdiDocumentException(
                                invoice, getMessage(ErrorDocumentProcessing, invoice.getProcessingStatus())
                        );
                }
                break;

            case DELETED:
                LOG.info(String.format("The EDI invoice: %s is deleted", invoice));
                break;

            // Statuses without a case leave the invoice untouched.
            default:
                break;
        }
    }

    /**
     * Accepts only PROCESSED invoices. It writes the receiving advice first and only then sets
     * TO_SEND and persists. If sendInvoice throws, this method saves nothing and the status stays
     * PROCESSED.
     */
    public static void processInvoiceToSend(@NotNull EdiIncomingInvoice invoice) {
        // Runs before the status switch, so a replicated RMS is refused whatever state the invoice
        // is in.
        EdiDocumentException.checkNotReplicatedRms("processInvoiceToSend", invoice);
        switch (invoice.getProcessingStatus()) {
            case PROCESSED:
                LOG.info(String.format("Preparing invoice %s to send to the EDI server", invoice));
                sendInvoice(invoice);
                invoice.setProcessingStatus(EdiInvoiceStatus.TO_SEND);
                invoice.mergeSaveOrUpdate();
                break;
            default:
                throw new EdiDocumentException(
                        invoice, getMessage(ErrorDocumentToSend, invoice.getProcessingStatus())
                );
        }
    }

    /**
     * Records that the queued message went out. Only TO_SEND becomes SENT, and any other status
     * throws with the WarnDocumentSent message.
     */
    public static void processInvoiceSend(@NotNull EdiIncomingInvoice invoice) {
        EdiDocumentException.checkNotReplicatedRms("processInvoiceSent", invoice);
        switch (invoice.getProcessingStatus()) {
            case TO_SEND:
                LOG.info(String.format("Send invoice %s to the EDI server", invoice));
                invoice.setProcessingStatus(EdiInvoiceStatus.SENT);
                invoice.mergeSaveOrUpdate();
                break;
            default:
                throw new EdiDocumentException(
                        invoice, getMessage(WarnDocumentSent, invoice.getProcessingStatus())
                );
        }
    }

    /**
     * Handles an incoming despatch advice. It needs the referenced order to exist, finds or
     * creates the invoice identified by the advice number and date, and checks that this invoice
     * belongs to the same order. It then refills the invoice from the advice only while it is
     * still CREATED.
     */
    public static void processDespatchAdvice(@NotNull DespatchAdviceDTO despatchDTO) {
        EdiDocumentsDao ediDocumentsDao = get(EdiDocumentsDao.class);
        //Получаем поставщика контура
        EdiSystem konturEdiSystem = ediDocumentsDao.getKonturEdiSystem();
        //Ишем накладную в нашей системе по номеру поставляемго заказа из дспача, если не найдено - создаем и возвращаем
        DocumentIdentifierDTO konturOrderId = despatchDTO.getOriginOrder();
        // Without an origin order reference the advice cannot be tied to anything, so processing
        // stops before any invoice is created.
        if (konturOrderId == null) {
            throw new EdiDocumentException(
                    getMessage(NullOrderIdInDespatch, despatchDTO.getNumber(), despatchDTO.getDate())
            );
        }

        EdiOrderDocument order = ediDocumentsDao.getEdiOrder(
                konturEdiSystem, KonturHelper.toDocumentIdentifier(konturOrderId)
        );
        // A missing order is an error rather than a trigger to create one, so an advice never
        // creates an invoice without an order.
        if(order == null) {
            throw new EdiDocumentException(
                    getMessage(ErrorToFindOrderByKonturDocumentIdentifier, konturOrderId.getNumber(), konturOrderId.getDate())
            );
        }

        // The invoice key is the advice's own number and date. A repeated advice with the same key
        // finds the invoice created the first time instead of making a second one.
        EdiDocumentIdentifier id = new EdiDocumentIdentifier(despatchDTO.getNumber(), despatchDTO.getDate());
        EdiIncomingInvoice invoice = ediDocumentsDao.getEdiInvoice(konturEdiSystem, null, id);
        if(invoice == null) {
            invoice = createInvoice(id, order, konturEdiSystem);
        }

        // An existing invoice with this key linked to a different order means the same advice
        // number and date was used for another order. The error names both order numbers, using an
        // empty string when the stored invoice has no order.
        if(!Objects.equals(order, invoice.getEdiOrder())) {
            throw new EdiDocumentException(
                    order, getMessage(ErrorToCreateInvoiceDuplicatedDesadv,
                    konturOrderId.getNumber(), id.getNumber(), id.getDate(),
                    invoice.getEdiOrder() == null? "" : invoice.getEdiOrder().getDocumentNumber()));
        }

        // Only a CREATED invoice is refilled. Once it has been processed or sent, a later advice
        // is rejected and the saved items stay as they are.
        switch (invoice.getProcessingStatus()) {
            case CREATED:
                updateInvoice(despatchDTO, invoice);
                invoice.mergeSaveOrUpdate();
                break;
            default:
                throw new EdiDocumentException(
                        order, getMessage(ErrorDocumentDespatch, invoice.getProcessingStatus())
                );
        }
    }

    /**
     * Handles an incoming invoice message. It finds the local invoice through the despatch advice
     * identifier carried in the message, not through the message's own number. SENT or PAID
     * becomes PAID, so a repeated message is accepted, and any earlier status throws.
     */
    public static void processInvoice(@NotNull InvoiceDTO invoiceDTO) {
        EdiDocumentsDao ediDocumentsDao = get(EdiDocumentsDao.class);
        //Получаем поставщика контура
        EdiSystem konturEdiSystem = ediDocumentsDao.getKonturEdiSystem();

        //Ишем накладную по номеру накладной в дспаче
        DocumentIdentifierDTO despatchIdentifierDTO = invoiceDTO.getDespatchIdentificator();
        if (despatchIdentifierDTO == null){
            throw new EdiDocumentException(
                    getMessage(NullDespatchIdInInvoice, invoiceDTO.getNumber(), invoiceDTO.getDate())
            );
        }
        // The DAO is queried with the same system and identifier shape that processDespatchAdvice
        // used when it created the invoice.
        EdiIncomingInvoice invoice = ediDocumentsDao.getEdiInvoice(konturEdiSystem, null, KonturHelper.toDocumentIdentifier(despatchIdentifierDTO));
        if(invoice == null) {
            throw new EdiDocumentException(
                    getMessage(ErrorToFindInvoiceByKonturDocumentIdentifier, despatchIdentifierDTO.getNumber(), despatchIdentifierDTO.getDate())
            );
        }

        switch (invoice.getProcessingStatus()) {
            case SENT:
            case PAID:
                LOG.info(String.format("EDI invoice %s is paid", invoice));
                invoice.setProcessingStatus(EdiInvoiceStatus.PAID);
                invoice.mergeSaveOrUpdate();
                break;
            default:
                throw new EdiDocumentException(
                        invoice, getMessage(ErrorDocumentInvoice, invoice.getProcessingStatus())
                );
        }
    }

    /**
     * Builds a receiving advice from the invoice, checks both party GLNs and hands the assembled
     * message to KonturMessageFileService. An IOException becomes an EdiDocumentException carrying
     * the wrapped cause.
     */
    private static void sendInvoice(@NotNull EdiIncomingInvoice invoice) {
        ReceivingAdviceDTO dto = KonturMessageAssembler.assembleReceivingAdvice(invoice);
        // The buyer GLN is checked first, so an advice missing both GLNs reports
        // FailedToDetermineBuyerGln.
        if (dto.getBuyer() == null || dto.getBuyer().getGln() == null){
            throw new EdiDocumentException(
                    invoice, getMessage(FailedToDetermineBuyerGln)
            );
        }

        // The local side is the buyer, so the buyer GLN is the sender and the seller GLN becomes
        // the recipient below.
        String senderGln = dto.getBuyer().getGln();
        if (dto.getSeller() == null || dto.getSeller().getGln() == null) {
            throw new EdiDocumentException(
                    invoice, getMessage(NullSupplierGln, dto.getSeller())
            );
        }

        String recipientGln = dto.getSeller().getGln();

        // The order of senderGln and recipientGln must match the parameter order of
        // assembleEDIMessage.
        EDIMessage message = KonturMessageAssembler.assembleEDIMessage(dto, senderGln, recipientGln, false);

        try {
            KonturMessageFileService messageSaver = get(KonturMessageFileService.class);
            messageSaver.saveMessage(null, message);
        } catch (IOException e) {
            throw new EdiDocumentException(
                    invoice, getMessage(ErrorToSendEdiDocument),
                    RestoException.wrap(e).format("Failed to send %s", invoice)
            );
        }
    }

    /**
     * Creates and saves a NEW invoice for a despatch advice. It sets a fresh Guid, the EDI
     * identifier and incoming dates taken from the advice date, and a generated document number.
     * It also records the current terminal operation as both created and modified info, links the
     * order and sets a comment naming the order.
     */
    @NotNull
    private static EdiIncomingInvoice createInvoice(
            @NotNull EdiDocumentIdentifier id, @NotNull EdiOrderDocument order, @NotNull EdiSystem konturEdiSystem
    ) {
        EdiIncomingInvoice invoice = new EdiIncomingInvoice();
        invoice.setId(Guid.next());

        invoice.setEdiId(id);
        invoice.setIncomingDate(id.getDate());

        // The advice date is passed as both date arguments to derive the processing date for an
        // INCOMING_INVOICE.
        invoice.setDateIncoming(
                DocumentService.getDocumentProcessingDate(DocumentType.INCOMING_INVOICE, id.getDate(), id.getDate())
        );
        // The number is generated only after the dates are set on the invoice passed to the number
        // manager.
        invoice.setDocumentNumber(DocumentService.getDocumentNumberManager().generateNew(invoice));

        OperationInfo operationInfo = TerminalSessionImpl.getOperationInfo();

        invoice.setCreatedInfo(operationInfo);
        invoice.setModifiedInfo(operationInfo);

        invoice.setEdiOrder(order);
        // The order link is set before the event fires, so listeners see an order that already has
        // this invoice.
        EdiDocumentEventsHelper.fireEdiOrderInvoiceCreated(order);

        // The order revision is bumped only while the order is in an open period.
        if(order.isInOpenPeriod()) {
            order.bumpRevision();
        }

        // An order with comment null gets the plain template with its number. Any other comment,
        // including an empty one, uses the template that also carries the order comment.
        if(order.getComment() == null){
            invoice.setComment(
                    getMessage(DOCUMENT_CREATED_BASED_ON_ORDER, order.getDocumentNumber())
            );
        }
        else{
            invoice.setComment(getMessage(
                    DOCUMENT_CREATED_BASED_ON_ORDER_WITH_COMMENT, order.getDocumentNumber(), order.getComment())
            );
        }

        invoice.setEdiSystem(konturEdiSystem);
        // The EDI system is assigned before the save, so later lookups by system find this
        // invoice.
        DocumentService.saveDocumentWithStatus(invoice, DocumentStatus.NEW);
        return invoice;
    }

    /**
     * Copies header data from the advice into the invoice and rebuilds its items. The invoice must
     * already be linked to an order; otherwise IllegalArgumentException is thrown before anything
     * changes.
     */
    private static void updateInvoice(
            @NotNull DespatchAdviceDTO dto, @NotNull EdiIncomingInvoice invoice
    ) {
        EdiOrderDocument ediOrder = invoice.getEdiOrder();
        if(ediOrder == null){
            throw new IllegalArgumentException(String.format("Failed processing DESADV: null order in invoice %s", invoice));
        }

        // заполняем invoice данными из дспача
        // заполняем поставщика
        ContractorDTO seller = dto.getSeller();
        // Missing seller data only logs a warning, and any supplier already on the invoice is
        // kept.
        if (seller == null || seller.getGln() == null) {
            LOG.warn.format("No seller data in DESADV: %s", invoice);
        }else{
            User supplier = get(UsersDao.class).getUserByGln(seller.getGln());
            // The supplier is replaced only when a user with that GLN exists; otherwise the
            // earlier value stays and a warning is logged.
            if(supplier != null) {
                invoice.setSupplier(supplier);
            } else {
                LOG.warn.format("No counteragent with such GLN: %s, invoice: %s", seller.getGln(), invoice);
            }
        }
        // номер поставщика
        if(dto.getNumber() != null) {
            // A null advice number leaves the previous incoming number in place.
            invoice.setIncomingDocumentNumber(dto.getNumber());
        }

        // склад
        invoice.setDefaultStore(ediOrder.getStore());

        // обрабатываем информацию об отгрузке
        DespatchAdviceDTO.DeliveryInfo deliveryDTO = dto.getDeliveryInfo();
        // Delivery info is replaced only when the advice carries it, using the estimated delivery
        // date, the shipping date and the ship-from and ship-to GLNs.
        if (deliveryDTO != null) {
            InvoiceDeliveryInfo delivery = new InvoiceDeliveryInfo();
            delivery.setEstimatedDeliveryDate(deliveryDTO.getEstimatedDeliveryDateTime());
            delivery.setShippingDate(deliveryDTO.getShippingDateTime());
            delivery.setShipFrom(deliveryDTO.getShipFrom().getGln());
            delivery.setShipTo(deliveryDTO.getShipTo().getGln());
            invoice.setDeliveryInfo(delivery);
        }

        // параметры
        if (dto.getLineItems() != null && dto.getLineItems().getLineItem() != null) {
            // код валюты
            if (dto.getLineItems().getCurrencyISOCode() != null) {
                // Currency is overwritten only when the advice gives an ISO code.
                invoice.setCurrency(dto.getLineItems().getCurrencyISOCode());
            }
            // Items are rebuilt only when the advice has a line item list. Without one the invoice
            // keeps its previous items.
            processDespatchAdviceItems(dto.getLineItems().getLineItem(), invoice, invoice.getEdiOrder());
        }
    }

    /**
     * Replaces the invoice items with one item per advice line that can be matched to a local
     * product. The position i is 1-based, and the same i becomes the item number.
     */
    private static void processDespatchAdviceItems(
            @NotNull List<DespatchAdviceItemDTO> lineItems, @NotNull EdiIncomingInvoice invoice, @NotNull EdiOrderDocument order
    ) {
        // Clearing first makes a repeated advice for a CREATED invoice replace the items rather
        // than append to them.
        invoice.getModifiableItems().clear();

        // The loop runs i from 1 to size, so a list of 3 lines gives items numbered 1, 2 and 3,
        // read from indexes 0, 1 and 2.
        for (int i = 1; i < lineItems.size() + 1; i++) {
            DespatchAdviceItemDTO itemDTO = lineItems.get(i - 1);
            // поиск соответствующего продукта заказа, и продукта, которри отправлен фактически
            Collection<EdiOrderItem> matchedByNativeProductItems =
                    KonturProcessingHelper.getMatchedItemsByNativeProduct(itemDTO.getInternalBuyerCode(), order);
            // The narrower match uses both the buyer and the supplier code. It is preferred when
            // linking the order line if it found anything, and the buyer-code-only match is used
            // otherwise.
            Collection<EdiOrderItem> matchedByNativeAndSupplierProductItems =
                    KonturProcessingHelper.getMatchedItemsByNativeAndSupplierProduct(
                            itemDTO.getInternalBuyerCode(), itemDTO.getInternalSupplierCode(), order
                    );

            // ищем продукт по коду
            Product productByNum = get(LoadedProductsDao.class)
                    .getProductByArticleNum(itemDTO.getInternalBuyerCode(), false);

            // если продукт в нашей системе не найден, считаем, что позиция дополнительная
            if (matchedByNativeProductItems.isEmpty() && productByNum == null) {
                // A line is treated as additional only when no order item matches its buyer code
                // and no product has that article number. The EdiAdditionalItem is filled and
                // logged, then the loop continues without adding it to the invoice. Its item
                // number is skipped, so later items keep their advice positions.
                EdiAdditionalItem additionalItem = new EdiAdditionalItem();
                additionalItem.setGtin(itemDTO.getGtin());
                additionalItem.setNum(i);
                additionalItem.setInternalCode(itemDTO.getInternalBuyerCode());
                additionalItem.setSupplierCode(itemDTO.getInternalSupplierCode());

                if (itemDTO.getDespatchedQuantity() != null) {
                    additionalItem.setEdiAmountUnit(
                            KonturHelper.toMeasureUnit(order, itemDTO.getDespatchedQuantity().getUnitOfMeasure())
                    );
                    additionalItem.setAmount(itemDTO.getDespatchedQuantity().getValue());
                }

                if (itemDTO.getOnePlaceQuantity() != null) { //TODO: измерение единицы
                    additionalItem.setOnePlaceAmount(itemDTO.getOnePlaceQuantity().getValue());
                }
                additionalItem.setPrice(itemDTO.getNetPrice());
                additionalItem.setPriceVAT(itemDTO.getNetPriceWithVAT());
                additionalItem.setSum(itemDTO.getNetAmount());
                additionalItem.setSumWithVAT(itemDTO.getAmount());
                additionalItem.setComment(itemDTO.getComment());

                LOG.info(String.format(
                        "Unable to determine native product when processing DESADV item %d. " +
                                "Skipping DESADV item: %s for order: %s, invoice: %s.",
                        i, additionalItem, order, invoice
                ));
                continue;
            }

            //Необходимо найти позицию заказа, с которой привязать позицию накладной
            EdiOrderItem orderItem = KonturProcessingHelper.linkOrderItemForInvoice(
                    i,
                    itemDTO.getOrderLineNumber(),
                    itemDTO.getInternalBuyerCode(), itemDTO.getInternalSupplierCode(),
                    order,
                    matchedByNativeAndSupplierProductItems.isEmpty()? matchedByNativeProductItems : matchedByNativeAndSupplierProductItems
            );

            // вынимаем продукты и тару, соответствующие позициям
            Product product = productByNum == null ?
                    KonturProcessingHelper.getNativeProduct(itemDTO.getInternalBuyerCode(), order, matchedByNativeProductItems) :
                    productByNum;
            // The product comes from the article number lookup when that finds one, and otherwise
            // from the order items matched by buyer code. The supplier product comes only from the
            // two-code match.
            Product supplierProduct = KonturProcessingHelper.getSupplierProduct(
                    itemDTO.getInternalSupplierCode(), order, matchedByNativeAndSupplierProductItems
            );

            // A container id equal to Guid.EMPTY counts as no container. The container is looked
            // up on the order item's product only when both an order item and a real id exist.
            Guid containerId = orderItem == null? null : orderItem.getContainerId();
            if(Objects.equals(containerId, Guid.EMPTY)) {
                containerId = null;
            }
            Container container = orderItem == null || containerId == null?
                    null : orderItem.getProduct().getContainerById(containerId);

            //В качестве склада стоит склад из заказа
            Store store = invoice.getDefaultStore();
            // When the advice gives no quantity or no unit, the product's main unit is used.
            MeasureUnit ediMeasureUnit =
                    itemDTO.getDespatchedQuantity() == null || itemDTO.getDespatchedQuantity().getUnitOfMeasure() == null?
                            product.getMainUnit() :
                            KonturHelper.toMeasureUnit(order, itemDTO.getDespatchedQuantity().getUnitOfMeasure());
            // A missing quantity or value counts as zero, so the line is still added with amount
            // zero.
            BigDecimal ediAmount =
                    itemDTO.getDespatchedQuantity() == null  || itemDTO.getDespatchedQuantity().getValue() == null?
                            BigDecimal.ZERO : itemDTO.getDespatchedQuantity().getValue();
            // The one-place unit and amount stay null when absent, and the conversion helpers
            // receive the nulls.
            MeasureUnit onePlaceMeasureUnit =
                    itemDTO.getOnePlaceQuantity() == null || itemDTO.getOnePlaceQuantity().getUnitOfMeasure() == null?
                            null : KonturHelper.toMeasureUnit(order, itemDTO.getOnePlaceQuantity().getUnitOfMeasure());
            BigDecimal onePlaceAmount =
                    itemDTO.getOnePlaceQuantity() == null || itemDTO.getOnePlaceQuantity().getValue() == null?
                            null : itemDTO.getOnePlaceQuantity().getValue();

            //Корректируем цену и количество
            //Цена, указанная в DESADV, может быть за другую единицу измерения
            BigDecimal priceWithVAT = itemDTO.getNetPriceWithVAT() == null? BigDecimal.ZERO :
                    KonturHelper.calculateInvoicePriceByEdiPrice(
                            product, container, ediMeasureUnit, itemDTO.getNetPriceWithVAT(), onePlaceAmount
                    );
            // The price with VAT is zero when the advice gives none; otherwise it is converted
            // because the advice price may be for a different unit. The amount is converted from
            // the advice unit into the product's units, using the one-place data when present.
            BigDecimal amount = KonturHelper.calculateInvoiceAmountByOrderAmount(
                    product, ediMeasureUnit, onePlaceMeasureUnit, ediAmount, onePlaceAmount
            );
            // The sum with VAT defaults to zero. The net sum falls back to it when the advice has
            // no net amount: amount 118 with no net amount gives sum 118.
            BigDecimal sumWithVat = itemDTO.getAmount() == null ? BigDecimal.ZERO : itemDTO.getAmount();
            BigDecimal sum = itemDTO.getNetAmount() == null ? sumWithVat : itemDTO.getNetAmount();

            // The item stores both the product's main unit and the unit the advice used.
            IncomingInvoiceItem item = new IncomingInvoiceItem(
                    invoice, i, product, store,
                    priceWithVAT,
                    amount, sumWithVat,
                    product.getMainUnit(), ediMeasureUnit // единицы измерения продукта
            );

            // The supplier product is set only when the two-code match produced one.
            if(supplierProduct != null) {
                item.setSupplierProduct(supplierProduct);
            }

            // The VAT percent is set only when the advice gives a rate; otherwise the item keeps
            // whatever the constructor set.
            if(itemDTO.getVATRate() != null) {
                item.setNdsPercent(KonturHelper.toVat(itemDTO.getVATRate()));
            }
            // The actual amount starts equal to the converted amount.
            item.setActualAmount(amount);
            // The order line number links the invoice item back to the order line it fulfils. The
            // container id is copied only when it is neither null nor Guid.EMPTY.
            if(orderItem != null) {
                item.setOrderNum(orderItem.getNum());
                if(orderItem.getContainerId() != null && !Objects.equals(orderItem.getContainerId(), Guid.EMPTY)) {
                    item.setContainerId(orderItem.getContainerId());
                }
            }

            // A net amount from the advice is used as the sum without VAT as it is. Otherwise the
            // sum without VAT is computed after the VAT percent is set, so it uses the rate from
            // this line.
            item.setSumWithoutNds(itemDTO.getNetAmount() == null ?
                    StoreUtil.getSumWithoutNds(sum, item.getNdsPercent()) : sum);
            item.setCustomsDeclarationNumber(itemDTO.getCustomsDeclarationNumber());
            item.setComment(itemDTO.getComment());

            // Items are added in advice order, one per accepted line.
            invoice.addItem(item);
        }
    }
}
