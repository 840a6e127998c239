/*
 * Moves an EDI purchase order through its EDI statuses in four situations: when the document is
 * saved, when a request from the chain arrives, when the order is sent, and when an ORDERSP,
 * DESADV or RECADV message comes in. Every method reads the order's current EdiOrderStatus,
 * chooses a target status or throws EdiDocumentException for a status it does not accept, and most
 * of them persist with mergeSaveOrUpdate. On a replicating RMS, sending and cancelling only mark
 * the order TO_SEND_REQ or CANCELED_REQ; processRequestStatuses on the chain later turns those
 * marks into real sends. Incoming responses locate the order through getKonturOrderStrict by
 * number and date. The two-argument updateOrder then merges the confirmed lines into the order's
 * items, and sendOrder builds the ORDERS message and saves it through KonturMessageFileService.
 */
package resto.edi.documents.processing;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.store.Product;
import resto.brand.out.BrandInfo;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.Transactional;
import resto.edi.documents.EdiAdditionalItem;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderItemStatus;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.transfer.KonturMessageFileService;
import resto.edi.transfer.parser.KonturHelper;
import resto.edi.transfer.parser.KonturMessageAssembler;
import resto.edi.transfer.parser.dto.DespatchAdviceDTO;
import resto.edi.transfer.parser.dto.EDIMessage;
import resto.edi.transfer.parser.dto.OrderDTO;
import resto.edi.transfer.parser.dto.OrderResponseDTO;
import resto.edi.transfer.parser.dto.OrderResponseItemDTO;
import resto.edi.transfer.parser.dto.OrderResponseItemStatusDTO;
import resto.edi.transfer.parser.dto.OrderResponseStatusDTO;
import resto.replication.ServerInstance;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

import static java.lang.String.format;
import static resto.RestoException.wrap;
import static resto.edi.documents.EdiDocumentEventsHelper.fireEdiDocumentError;
import static resto.edi.documents.processing.EdiDocumentException.checkNotReplicatedRms;
import static resto.edi.documents.processing.KonturProcessingHelper.getMatchedItemsByNativeAndSupplierProduct;
import static resto.edi.documents.processing.KonturProcessingHelper.getSupplierProduct;
import static resto.edi.documents.processing.KonturProcessingHelper.linkOrderItem;
import static resto.localization.LocalizationUtil.getMessage;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentCancel;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentCreating;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentDespatch;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentProcessing;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentResponse;
import static resto.localization.generated.RestoServerErrors.ErrorDocumentToSend;
import static resto.localization.generated.RestoServerErrors.ErrorToFindOrderByKonturDocumentIdentifier;
import static resto.localization.generated.RestoServerErrors.ErrorToProcessDespatchAdviceNoOriginOrder;
import static resto.localization.generated.RestoServerErrors.ErrorToProcessOrderResponseNoLineItems;
import static resto.localization.generated.RestoServerErrors.ErrorToProcessOrderResponseNoOriginOrder;
import static resto.localization.generated.RestoServerErrors.ErrorToSendEdiDocument;
import static resto.localization.generated.RestoServerErrors.FailedToDetermineBuyerGln;
import static resto.localization.generated.RestoServerErrors.NullSupplierGln;
import static resto.localization.generated.RestoServerErrors.WarnDocumentRecadv;
import static resto.localization.generated.RestoServerErrors.WarnDocumentSent;
import static resto.utils.DecimalUtils.areEqual;
import static resto.utils.DecimalUtils.guardNulls;

/**
 * Only the two instance methods implement KonturOrderProcessor; every other method is static and
 * shares no state beyond the order passed in and the current ServerInstance.
 */
public class KonturOrderProcessing implements KonturOrderProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Only sets the EDI status and never saves, because the caller is already saving the document.
     * A document status not listed here leaves the EDI status unchanged. Going back to NEW is
     * allowed only from CREATED, PROCESSED or CANCELED, so an order that is already SENT or
     * confirmed throws instead of returning to draft.
     */
    @Override
    public void processDocumentSaving(@NotNull EdiOrderDocument order, @NotNull DocumentStatus newStatus) {
        switch (newStatus) {
            case NEW:
                switch (order.getEdiStatus()) {
                    case CREATED:
                        LOG.info(format("Created new EDI order: %s", order));
                        order.setEdiStatus(EdiOrderStatus.CREATED);
                        break;

                    case PROCESSED:
                        LOG.info(format("EDI order %s is unprocessed", order));
                        order.setEdiStatus(EdiOrderStatus.CREATED);
                        break;

                    case CANCELED:
                        LOG.info(format("CANCELED order %s is set to CREATED state", order));
                        order.setEdiStatus(EdiOrderStatus.CREATED);
                        break;

                    default:
                        throw new EdiDocumentException(order, getMessage(ErrorDocumentCreating, order.getEdiStatus()));
                }
                break;

            case PROCESSED:
                switch (order.getEdiStatus()) {
                    case CREATED:
                        LOG.info(format("The EDI order: %s is ready to send", order));
                        order.setEdiStatus(EdiOrderStatus.PROCESSED);
                        break;

                    case PROCESSED:
                        // no action
                        break;

                    // These statuses are reached only through an ORDERSP response. Moving back to
                    // PROCESSED re-arms the order, because processOrderToSend accepts nothing but
                    // PROCESSED.
                    case CONFIRMED:
                    case CONFIRMED_WITH_CHANGES:
                    case DISCARDED:
                        LOG.info(format("Reprocessing EDI order %s after it confirming/discarding by ORDERSP", order));
                        order.setEdiStatus(EdiOrderStatus.PROCESSED);
                        break;

                    default:
                        throw new EdiDocumentException(order, getMessage(ErrorDocumentProcessing, order.getEdiStatus()));
                }
                break;

            // Deletion cancels the order locally without calling sendOrder, so no cancel message
            // goes to the EDI server from this path.
            case DELETED:
                LOG.info(format("The EDI order: %s is deleted", order));
                order.setEdiStatus(EdiOrderStatus.CANCELED);
                break;
        }
    }

    /**
     * Acts only on a chain server, and only for orders that a replicating RMS marked with
     * TO_SEND_REQ or CANCELED_REQ in processOrderToSend or processOrderCancel.
     */
    @Override
    public void processRequestStatuses(EdiOrderDocument order) {
        if (!ServerInstance.isChain()) {
            return;
        }
        if (order.getEdiStatus() != EdiOrderStatus.TO_SEND_REQ && order.getEdiStatus() != EdiOrderStatus.CANCELED_REQ) {
            return;
        }
        // The buyer GLN can come from the store itself or from the first non-null GLN of its
        // department, and one of them must exist or sendOrder would throw later. On failure the
        // request status is left as it is, an error event is fired, and the modified info and
        // revision are refreshed even though no EDI field changed.
        if (order.getStore().getGln() == null && order.getStore().getDepartment().getFirstNotNullGln() == null) {
            LOG.warn.format("Skipping to send order %s. Failed to determine buyer GLN.", order);
            fireEdiDocumentError(order, getMessage(FailedToDetermineBuyerGln));
            order.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            order.bumpRevision();
            return;
        }
        // Same pattern for the seller: the request stays pending, and the error message carries
        // the seller's name.
        if (order.getSeller().getGln() == null) {
            LOG.warn.format(
                    "Skipping to send order %s. Null supplier(%s) GLN.",
                    order,
                    order.getSeller()
            );
            fireEdiDocumentError(order, getMessage(NullSupplierGln, order.getSeller().getName()));
            order.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            order.bumpRevision();
            return;
        }

        // Here getStatus is the document status, not the EDI status. Requests are carried out only
        // for PROCESSED documents; NEW and DELETED documents only log a warning.
        switch (order.getStatus()) {
            case NEW:
                LOG.warn.format(
                        "Request (%s) is received from RMS for non-processed EDI order %s. Ignore this request.",
                        order.getEdiStatus(),
                        order
                );
                break;
            case PROCESSED:
                LOG.info(format(
                        "Request (%s) is received from RMS for EDI order %s. Process this order to send.",
                        order.getEdiStatus(),
                        order
                ));
                // The status is reset to PROCESSED first because processOrderToSend throws for any
                // other EDI status. After a successful send the status is TO_SEND, so the
                // CANCELED_REQ check below cannot also match, and at most one branch runs.
                if (order.getEdiStatus() == EdiOrderStatus.TO_SEND_REQ) {
                    order.setEdiStatus(EdiOrderStatus.PROCESSED);
                    processOrderToSend(order);
                }
                // processOrderCancel lists CANCELED_REQ among its accepted statuses, so a pending
                // cancel from an RMS is handled there.
                if (order.getEdiStatus() == EdiOrderStatus.CANCELED_REQ) {
                    processOrderCancel(order);
                }
                break;
            case DELETED:
                LOG.warn.format(
                        "Request (%s) is received from RMS for deleted EDI order %s. Ignore this request.",
                        order.getEdiStatus(),
                        order
                );
                break;
        }

    }

    /**
     * sendOrder runs before the status changes. If it throws, for example because a GLN is missing
     * or the file save fails, the order keeps PROCESSED and nothing is saved. On a replicating RMS
     * no message is built at all; the order is only flagged TO_SEND_REQ so the chain can send it.
     */
    public static void processOrderToSend(EdiOrderDocument order) {
        switch (order.getEdiStatus()) {
            case PROCESSED:
                if (!ServerInstance.getCurrent().isReplicatingRMS()) {
                    LOG.info(format("Preparing EDI order %s to send to the EDI server", order));
                    sendOrder(order);
                    order.setEdiStatus(EdiOrderStatus.TO_SEND);
                    // Both branches mark the order as an EDI document, so the flag is set whether
                    // the message goes out now or later from the chain.
                    order.setIsEdiDocument(true);
                    order.mergeSaveOrUpdate();
                } else {
                    LOG.info(format(
                            "TO_SEND request set to the EDI order %s for send this order from the Chain",
                            order
                    ));
                    order.setEdiStatus(EdiOrderStatus.TO_SEND_REQ);
                    order.setIsEdiDocument(true);
                    order.mergeSaveOrUpdate();
                }
                break;
            default:
                throw new EdiDocumentException(order, getMessage(ErrorDocumentToSend, order.getEdiStatus()));
        }
    }

    /**
     * Confirms delivery of a previously queued message. TO_SEND becomes SENT. A CANCELED order
     * keeps its status and is only saved, since the message that went out was the cancellation.
     * Any other status throws.
     */
    public static void processOrderSent(EdiOrderDocument order) {
        checkNotReplicatedRms("processOrderSent", order);

        switch (order.getEdiStatus()) {
            case TO_SEND:
                LOG.info(format("Document %s sent.", order));
                order.setEdiStatus(EdiOrderStatus.SENT);
                order.mergeSaveOrUpdate();
                break;
            case CANCELED:
                LOG.info(format("Canceled order %s sent.", order));
                order.mergeSaveOrUpdate();
                break;
            default:
                throw new EdiDocumentException(order, getMessage(WarnDocumentSent, order.getEdiStatus()));
        }
    }

    /**
     * An order that never reached the EDI server (CREATED or PROCESSED) is only cancelled locally.
     * Once it is queued, sent or confirmed, the supplier must be told: a replicating RMS leaves
     * that to the chain through CANCELED_REQ, and any other server cancels and sends at once.
     */
    public static void processOrderCancel(EdiOrderDocument order) {
        switch (order.getEdiStatus()) {
            case CREATED:
            case PROCESSED:
                LOG.info(format("The EDI order %s canceled.", order));
                order.setEdiStatus(EdiOrderStatus.CANCELED);
                order.mergeSaveOrUpdate();
                break;
            case CONFIRMED:
            case CONFIRMED_WITH_CHANGES:
            case TO_SEND:
            case SENT:
            case CANCELED_REQ:
                LOG.info(format("The EDI order %s canceled.", order));
                if (ServerInstance.getCurrent().isReplicatingRMS()) {
                    order.setEdiStatus(EdiOrderStatus.CANCELED_REQ);
                    order.mergeSaveOrUpdate();
                } else {
                    // The CANCELED status is set and saved before sendOrder builds its message
                    // from this same order.
                    order.setEdiStatus(EdiOrderStatus.CANCELED);
                    order.mergeSaveOrUpdate();
                    sendOrder(order);
                }
                break;
            case CANCELED:
            // Already in a final state, so repeating the cancel is a no-op and nothing is saved.
            case DISCARDED:
                // nothing to do
                break;
            default:
                throw new EdiDocumentException(order, getMessage(ErrorDocumentCancel, order.getEdiStatus()));
        }
    }


    /**
     * Обработать ответное сообщение сервера ЕДИ (ORDERSP) на наш заказ.
     *
     * @param dto Ответное сообщение.
     */
    @Transactional
    public static void processOrderResponse(@NotNull OrderResponseDTO dto) {
        // Without a reference to our original order there is no way to find which order this
        // ORDERSP answers.
        if (dto.getOriginOrder() == null) {
            throw new EdiDocumentException(getMessage(ErrorToProcessOrderResponseNoOriginOrder, BrandInfo.BRAND));
        }
        // getKonturOrderStrict throws when no order matches, so order is never null below.
        EdiOrderDocument order = getKonturOrderStrict(dto.getOriginOrder().getNumber(), dto.getOriginOrder().getDate());
        switch (order.getEdiStatus()) {
            case PROCESSED:
            case TO_SEND:
                // The response arrived before our send was confirmed. updateOrder still records
                // the confirmed data but replaces the status with CONFIRMED,
                // CONFIRMED_WITH_CHANGES or DISCARDED. The old status is restored so
                // processOrderSent, which expects TO_SEND, still works.
                EdiOrderStatus oldStatus = order.getEdiStatus();
                LOG.warn.format(
                        "EDI order %s was responded by the ORDERSP from PROCESSED/TO_SEND status",
                        order
                );
                updateOrder(dto, order);
                order.setEdiStatus(oldStatus);
                order.mergeSaveOrUpdate();
                break;
            // Responses to cancelled or discarded orders are dropped without saving anything.
            case CANCELED:
            case DISCARDED:
                LOG.warn.format(
                        "DISCARDED/CANCELED EDI order %s was responded by the ORDERSP. Ignoring this response.",
                        order
                );
                break;

            // A repeated ORDERSP for an order that is already confirmed is applied again, and its
            // lines replace the earlier confirmation.
            case CONFIRMED:
            case CONFIRMED_WITH_CHANGES:
            case SENT:
                LOG.info(format("EDI order %s was responded by the ORDERSP", order));
                updateOrder(dto, order);
                order.mergeSaveOrUpdate();
                break;

            default:
                throw new EdiDocumentException(order, getMessage(ErrorDocumentResponse, order.getEdiStatus()));
        }
    }

    /**
     * Обработать сообщение DESADV - уведомление об отправке.
     *
     * @param dto Сообщение DESADV.
     */
    @Transactional
    public static void processDespatchAdvice(@NotNull DespatchAdviceDTO dto) {
        // Same precondition as for ORDERSP: the DESADV must reference the order it belongs to.
        if (dto.getOriginOrder() == null) {
            throw new EdiDocumentException(getMessage(ErrorToProcessDespatchAdviceNoOriginOrder, BrandInfo.BRAND));
        }
        EdiOrderDocument order = getKonturOrderStrict(dto.getOriginOrder().getNumber(), dto.getOriginOrder().getDate());
        // Every accepted status goes through the one-argument updateOrder, which moves the order
        // to DESPATCHED unless it is already EXECUTED.
        switch (order.getEdiStatus()) {
            case PROCESSED:
            case TO_SEND:
                LOG.warn.format("PROCESSED/TO_SEND EDI order %s was despatched", order);
                updateOrder(order);
                break;

            case CANCELED:
            case DISCARDED:
                LOG.warn.format(
                        "DISCARDED/CANCELED EDI order %s was despatched. Ignoring this DESADV.",
                        order
                );
                break;

            case CONFIRMED:
            case CONFIRMED_WITH_CHANGES:
            case SENT:
            case DESPATCHED:
                LOG.info(format("EDI order %s was despatched", order));
                updateOrder(order);
                break;

            // updateOrder leaves EXECUTED untouched, so a late DESADV only logs a warning and
            // never rolls the order back.
            case EXECUTED:
                LOG.warn.format("Executed EDI order %s was despatched", order);
                updateOrder(order);
                break;

            default:
                throw new EdiDocumentException(order, getMessage(ErrorDocumentDespatch, order.getEdiStatus()));
        }
    }

    @Transactional
    public static void processReceivingAdvice(@NotNull EdiOrderDocument order) {
        switch (order.getEdiStatus()) {
            case DESPATCHED:
            case EXECUTED:
                LOG.info(format("RECADV sent for EDI order %s", order));
                processOrderExecuted(order);
                break;
            default:
                throw new EdiDocumentException(order, getMessage(WarnDocumentRecadv, order.getEdiStatus()));
        }
    }

    public static void processOrderExecuted(@NotNull EdiOrderDocument order) {
        // Idempotent: the order is saved only when the status actually changes to EXECUTED.
        if (order.getEdiStatus() != EdiOrderStatus.EXECUTED) {
            LOG.info(format("Order %s is executed", order));
            order.setEdiStatus(EdiOrderStatus.EXECUTED);
            order.mergeSaveOrUpdate();
        }
    }

    /**
     * Отправить заказ на ЕДИ сервер, создав и сохранив соответствующее сообщение ORDERS. Измение статус документа не происходит.
     *
     * @param order Иходящий заказ, которые сформировал ресторан и в дальнейшем его необходимо отправить.
     */
    private static void sendOrder(@NotNull EdiOrderDocument order) {
        // On a replicating RMS this returns silently; the callers there set the *_REQ statuses
        // instead of sending.
        if (ServerInstance.getCurrent().isReplicatingRMS()) {
            return;
        }
        // The buyer GLN in the assembled DTO becomes the message sender and the seller GLN becomes
        // the recipient. Both are checked before anything is written, so a failure leaves no
        // message file behind.
        OrderDTO orderDTO = KonturMessageAssembler.assembleOrder(order);
        String senderGln;
        String recipientGln;
        if (orderDTO.getBuyer() == null || orderDTO.getBuyer().getGln() == null) {
            throw new EdiDocumentException(
                    order,
                    getMessage(FailedToDetermineBuyerGln)
            );
        } else {
            senderGln = orderDTO.getBuyer().getGln();
        }
        if (orderDTO.getSeller() == null || orderDTO.getSeller().getGln() == null) {
            throw new EdiDocumentException(
                    order,
                    getMessage(NullSupplierGln, orderDTO.getSeller())
            );
        } else {
            recipientGln = orderDTO.getSeller().getGln();
        }
        EDIMessage message = KonturMessageAssembler.assembleEDIMessage(
                orderDTO,
                senderGln,
                recipientGln,
                false
        );
        // An IOException from saving the message is rethrown as EdiDocumentException, which
        // carries both a localized user message and a log message naming the order.
        try {
            KonturMessageFileService messageFileService = RestoServiceLocator.get(KonturMessageFileService.class);
            messageFileService.saveMessage(null, message);
        } catch (IOException e) {
            String userMessage = getMessage(ErrorToSendEdiDocument);
            throw new EdiDocumentException(order, userMessage, wrap(e).format("Failed to send %s", order));
        }
    }

    /**
     * Обновить заказ документом-подтверждением.
     *
     * @param dto   DTO ордерсп
     * @param order EDI заказ, в который записывается вся полученная информация.
     */
    private static void updateOrder(
            @NotNull OrderResponseDTO dto,
            @NotNull EdiOrderDocument order
    ) {
        // changed collects every difference from the original order. Together with the final item
        // statuses it decides between CONFIRMED and CONFIRMED_WITH_CHANGES.
        OrderResponseStatusDTO dtoStatus = dto.getStatus();
        boolean changed = false;

        switch (dtoStatus) {
            // A rejected response discards the whole order and leaves items, delivery date and
            // confirmed values untouched.
            case REJECTED:
                order.setEdiStatus(EdiOrderStatus.DISCARDED);
                return;

            default:
                // The confirmed delivery date is overwritten only when the response has one.
                // Otherwise the date kept from an earlier response is the one compared below.
                if (dto.getDeliveryInfo() != null && dto.getDeliveryInfo().getEstimatedDeliveryDateTime() != null) {
                    order.setConfirmedDeliveryDate(dto.getDeliveryInfo().getEstimatedDeliveryDateTime());
                }
                // Example: ordered delivery on the 10th, confirmed for the 11th, so changed
                // becomes true. An order without a delivery date never counts as changed here.
                if (order.getDeliveryDate() != null && !order.getDeliveryDate().equals(order.getConfirmedDeliveryDate())) {
                    changed = true;
                }
                // A non-rejected response must have lines. This check comes after the confirmed
                // delivery date was already written to the order.
                if (dto.getLineItems() == null || dto.getLineItems().getLineItem() == null || dto.getLineItems().getLineItem().isEmpty()) {
                    throw new EdiDocumentException(
                            order,
                            getMessage(ErrorToProcessOrderResponseNoLineItems)
                    );
                }

                // Clearing first ensures no confirmed values from an earlier ORDERSP survive;
                // items that no response line reaches are handled after the loop.
                order.getItems().forEach(EdiOrderItem::clearConfirmed);

                // match existing order items with data response items
                // merge data from response item to order item with some verification
                // if new item or some attached data was changed then set changed flag to true
                for (int i = 1; i < dto.getLineItems().getLineItem().size() + 1; ++i) {
                    OrderResponseItemDTO itemDTO = dto.getLineItems().getLineItem().get(i - 1);
                    // Two candidate sets: items matched by buyer code alone, and items matched by
                    // buyer plus supplier code. The narrower supplier match is used whenever it is
                    // non-empty; otherwise the buyer-code match is used.
                    Collection<EdiOrderItem> matchedByNativeProduct = KonturProcessingHelper.getMatchedItemsByNativeProduct(itemDTO.getInternalBuyerCode(), order);
                    Collection<EdiOrderItem> matchedBySupplierProduct = getMatchedItemsByNativeAndSupplierProduct(
                            itemDTO.getInternalBuyerCode(),
                            itemDTO.getInternalSupplierCode(),
                            order);
                    // item was not matched: store it as an additional item
                    if (matchedByNativeProduct.isEmpty()) {
                        EdiAdditionalItem additionalItem = new EdiAdditionalItem();
                        additionalItem.setGtin(itemDTO.getGtin());
                        additionalItem.setNum(i);
                        additionalItem.setInternalCode(itemDTO.getInternalBuyerCode());
                        additionalItem.setSupplierCode(itemDTO.getInternalSupplierCode());
                        additionalItem.setDescription(itemDTO.getDescription());
                        if (itemDTO.getConfirmedQuantity() != null) {
                            additionalItem.setEdiAmountUnit(KonturHelper.toMeasureUnit(order, itemDTO.getConfirmedQuantity().getUnitOfMeasure()));
                            additionalItem.setAmount(itemDTO.getConfirmedQuantity().getValue());
                        }
                        if (itemDTO.getOnePlaceQuantity() != null) {
                            additionalItem.setOnePlaceAmount(itemDTO.getOnePlaceQuantity().getValue());
                        }
                        additionalItem.setPrice(itemDTO.getNetPrice());
                        additionalItem.setPriceVAT(itemDTO.getNetPriceWithVAT());
                        additionalItem.setSum(itemDTO.getNetAmount());
                        additionalItem.setSumWithVAT(itemDTO.getAmount());
                        additionalItem.setComment(itemDTO.getComment());
                        LOG.info(format("Unable to determine native product when processing ORDERSP item %d. Creating additional item: %s for order %s.", i, additionalItem, order));

                        order.addAdditionalItem(additionalItem);
                        changed = true;
                        continue;
                    } else {
                        // Once changed is true it is not recomputed. The collection passed in is
                        // never empty here, because the buyer-code match was just checked and the
                        // supplier match is chosen only when non-empty.
                        if (!changed) {
                            changed = isOnePlaceAmountChanged(matchedBySupplierProduct.isEmpty() ?
                                    matchedByNativeProduct : matchedBySupplierProduct, itemDTO);
                        }
                    }

                    // linkOrderItem picks an existing item for this response line or returns null.
                    // In the null case a new item is created further below.
                    EdiOrderItem orderItem = linkOrderItem(
                            i,
                            itemDTO.getOrderLineNumber(),
                            itemDTO.getInternalBuyerCode(),
                            itemDTO.getInternalSupplierCode(),
                            order,
                            matchedBySupplierProduct.isEmpty() ? matchedByNativeProduct : matchedBySupplierProduct);
                    Product product = KonturProcessingHelper.getNativeProduct(itemDTO.getInternalBuyerCode(), order, matchedByNativeProduct);
                    Product supplierProduct = itemDTO.getInternalSupplierCode() == null ? null : getSupplierProduct(itemDTO.getInternalSupplierCode(), order, matchedBySupplierProduct);

                    if (orderItem != null) {
                        // The supplier may answer with a different product than the one ordered.
                        // The item then takes the response's product, and the change marks the
                        // whole order as changed.
                        if (!Objects.equals(orderItem.getProduct(), product)) {
                            LOG.info(format(
                                    "Product was changed on item %s, order %s. Ordered product: %s, response product: %s",
                                    orderItem,
                                    order,
                                    orderItem.getProduct(),
                                    product
                            ));
                            orderItem.setProduct(product);
                            changed = true;
                        }
                        // A supplier product is replaced only when the response names one, so a
                        // line without a supplier code keeps the ordered supplier product.
                        if (supplierProduct != null &&
                                !Objects.equals(orderItem.getSupplierProduct(), supplierProduct)) {
                            LOG.info(format(
                                    "Supplier product was changed on item %s, order %s. Ordered product: %s, response product: %s",
                                    orderItem,
                                    order,
                                    orderItem.getSupplierProduct(),
                                    supplierProduct
                            ));
                            orderItem.setSupplierProduct(supplierProduct);
                            changed = true;
                        }
                    }
                    if (orderItem == null) {
                        // An item the supplier added gets the next line number (items.size() + 1)
                        // and an ordered amount of zero. Example: an ACCEPTED line confirming 5
                        // units then compares 0 with 5 and is downgraded to CHANGED below.
                        orderItem = new EdiOrderItem(
                                order,
                                EdiOrderItemStatus.CHANGED,
                                order.getItems().size() + 1,
                                product,
                                BigDecimal.ZERO
                        );
                        orderItem.setSupplierProduct(supplierProduct);
                        orderItem.setSavedInternalProductCode(itemDTO.getInternalBuyerCode());
                        orderItem.setSavedExternalProductCode(itemDTO.getInternalSupplierCode());
                        order.addItem(orderItem);
                    }
                    if (itemDTO.getConfirmedQuantity() != null) {
                        orderItem.setConfirmedEdiAmountUnit(KonturHelper.toMeasureUnit(order, itemDTO.getConfirmedQuantity().getUnitOfMeasure()));
                        orderItem.setConfirmedAmount(itemDTO.getConfirmedQuantity().getValue());
                    }
                    // The one-place quantity is stored both as the confirmed one-place amount and
                    // as the confirmed amount in primary units.
                    if (itemDTO.getOnePlaceQuantity() != null) {
                        orderItem.setConfirmedOnePlaceAmount(itemDTO.getOnePlaceQuantity().getValue());
                        orderItem.setConfirmedAmountInPrimaryUnits(itemDTO.getOnePlaceQuantity().getValue());
                    }
                    orderItem.setConfirmedPrice(itemDTO.getNetPrice());
                    // A missing price with VAT falls back to the net price. A missing amount keeps
                    // whatever confirmed sum with VAT the item already holds.
                    orderItem.setConfirmedPriceVAT(itemDTO.getNetPriceWithVAT() == null ? orderItem.getConfirmedPrice() : itemDTO.getNetPriceWithVAT());
                    orderItem.setConfirmedSum(itemDTO.getNetAmount());
                    orderItem.setConfirmedSumVAT(itemDTO.getAmount() == null ? orderItem.getConfirmedSumVAT() : itemDTO.getAmount());
                    orderItem.setConfirmedComment(itemDTO.getComment());
                    OrderResponseItemStatusDTO status = itemDTO.getStatus();
                    // A line without a status is treated like CHANGED, so the order can never end
                    // up CONFIRMED because of it.
                    if (status == null) {
                        LOG.warn.format("Null status in ORDERSP item [idx=%d]. Set it as Changed.", i);
                        status = OrderResponseItemStatusDTO.CHANGED;
                    }
                    switch (status) {
                        case ACCEPTED:
                            // Even an ACCEPTED line is downgraded when its sum with VAT or its
                            // amount differs from the order. Example: 10 kg ordered and 8 kg
                            // confirmed makes the item CHANGED. Null sums and a null confirmed
                            // amount are guarded before comparing.
                            if (!areEqual(guardNulls(orderItem.getSumWithVAT()), guardNulls(orderItem.getConfirmedSumVAT())) ||
                                    !areEqual(orderItem.getAmount(), guardNulls(orderItem.getConfirmedAmount()))) {
                                orderItem.setStatus(EdiOrderItemStatus.CHANGED);
                            } else {
                                orderItem.setStatus(EdiOrderItemStatus.ACCEPTED);
                            }
                            break;
                        case CHANGED:
                            orderItem.setStatus(EdiOrderItemStatus.CHANGED);
                            break;
                        // A rejected line keeps its confirmed price but has its confirmed amount
                        // and both sums set to zero.
                        case REJECTED:
                            orderItem.setStatus(EdiOrderItemStatus.REJECTED);
                            orderItem.setConfirmedAmount(BigDecimal.ZERO);
                            orderItem.setConfirmedSumVAT(BigDecimal.ZERO);
                            orderItem.setConfirmedSum(BigDecimal.ZERO);
                            break;
                    }
                }
                // Ordered items that no response line confirmed are treated as rejected, and their
                // confirmed amount and sums are zeroed the same way.
                order.getItems().stream().forEach(item -> {
                    if (item.getStatus() == EdiOrderItemStatus.NOT_CONFIRMED) {
                        item.setStatus(EdiOrderItemStatus.REJECTED);
                        item.setConfirmedAmount(BigDecimal.ZERO);
                        item.setConfirmedSumVAT(BigDecimal.ZERO);
                        item.setConfirmedSum(BigDecimal.ZERO);
                    }
                });
                // The order is CONFIRMED only if nothing changed and every item is ACCEPTED.
                // Example: a single REJECTED or supplier-added item makes the order
                // CONFIRMED_WITH_CHANGES.
                if (!changed) {
                    changed = order.getItems().stream().anyMatch(item -> item.getStatus() != EdiOrderItemStatus.ACCEPTED);
                }

                if (changed) {
                    order.setEdiStatus(EdiOrderStatus.CONFIRMED_WITH_CHANGES);
                } else {
                    order.setEdiStatus(EdiOrderStatus.CONFIRMED);
                }
                return;
        }

    }

    /**
     * Returns false when the response has no one-place quantity. Otherwise it compares that
     * quantity with the first item of the matched collection only; the caller guarantees that
     * collection is non-empty.
     */
    private static boolean isOnePlaceAmountChanged(@NotNull Iterable<EdiOrderItem> matchedByProduct,
                                                   @NotNull OrderResponseItemDTO responseItemDTO) {

        if (responseItemDTO.getOnePlaceQuantity() == null) {
            return false;
        }

        BigDecimal confirmedOnePlaceAmount = responseItemDTO.getOnePlaceQuantity().getValue();

        BigDecimal orderedOnePlaceAmount = matchedByProduct.iterator().next().getOnePlaceAmount();

        return !DecimalUtils.areEqual(confirmedOnePlaceAmount, orderedOnePlaceAmount);
    }

    /**
     * Обновить заказ документами, типа ДЕСАДВ.
     *
     * @param order Обновляемый заказ.
     */
    private static void updateOrder(@NotNull EdiOrderDocument order) {
        // EXECUTED takes precedence over DESPATCHED, so a DESADV that arrives after execution does
        // not move the order backwards.
        if (order.getEdiStatus() != EdiOrderStatus.EXECUTED) {
            order.setEdiStatus(EdiOrderStatus.DESPATCHED);
        }
    }

// ------------------------------------------------- Utilities --------------------------------------------------------

    @NotNull
    public static EdiOrderDocument getKonturOrderStrict(@NotNull String number, @NotNull Date date) {
        // The lookup is limited to the Kontur EDI system and keyed by document number and date.
        // The method throws instead of returning null, which is why its callers use the result
        // without a null check.
        EdiDocumentsDao dao = RestoServiceLocator.get(EdiDocumentsDao.class);
        EdiOrderDocument order = dao.getEdiOrder(dao.getKonturEdiSystem(), new EdiDocumentIdentifier(number, date));
        if (order == null) {
            throw new EdiDocumentException(getMessage(ErrorToFindOrderByKonturDocumentIdentifier, number, date));
        }
        return order;
    }

}
