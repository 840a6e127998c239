/*
 * Moves EDI order documents through their status lifecycle and assigns each document an EDI
 * identifier that is not yet taken. Cancelling and sending both read the current status, set a new
 * one and persist the document with mergeSaveOrUpdate. Sending assigns the identifier first if it
 * is missing, so every document marked TO_SEND has an identifier attempt behind it. The identifier
 * search queries EdiDocumentsDao for collisions within the same EDI system and calendar day.
 */
package resto.edi.service;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.Transactional;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.documents.processing.EdiDocumentException;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class EdiApiProcessing {

    private static final RestoLogger LOG = RestoLogger.getLogger();


    /**
     * Отмена заказа.
     * @param ediOrder EDI документ
     */
    @Transactional
    public static void cancelOrder(@NotNull EdiOrderDocument ediOrder) {
        // Every status from CREATED through CANCELED_REQ becomes CANCELED and is persisted.
        // DISCARDED and CANCELED are left alone, so cancelling twice is harmless. Any other status
        // throws.
        switch (ediOrder.getEdiStatus()) {
            case CREATED:
            case PROCESSED:
            case TO_SEND_REQ:
            case TO_SEND:
            case SENT:
            case CONFIRMED:
            case CONFIRMED_WITH_CHANGES:
            case CANCELED_REQ: {
                LOG.info(String.format("The EDI order %s canceled", ediOrder));
                ediOrder.setEdiStatus(EdiOrderStatus.CANCELED);
                ediOrder.mergeSaveOrUpdate();
                break;
            }
            case DISCARDED:
            case CANCELED:
                // do nothing
                break;
            default:
                throw new EdiDocumentException(ediOrder, LocalizationUtil.getMessage(RestoServerErrors.ErrorDocumentCancel, ediOrder.getEdiStatus()));
        }
    }

    /**
     * Перевод обработанного EDI заказа в статус "к отправке".
     * @param ediOrder EDI документ
     */
    public static void toSendOrder(@NotNull EdiOrderDocument ediOrder) {
        // Only a PROCESSED order may move to sending. Every other status, including one already
        // TO_SEND, throws with the current status in the message.
        switch (ediOrder.getEdiStatus()) {
            case PROCESSED:
                sendOrderInternal(ediOrder);
                return;
            default:
                throw new EdiDocumentException(ediOrder, LocalizationUtil.getMessage(RestoServerErrors.ErrorDocumentToSend, ediOrder.getEdiStatus()));
        }
    }

    /**
     * Подбор свободного идентификатора EDI документа.
     * @param ediOrder EDI документ
     */
    public static void newEdiId(@NotNull EdiOrderDocument ediOrder) {
        // вне репликации RMS суффикс "_RMS" не добавляется
        boolean isChain = !ServerInstance.getCurrent().isReplicatingRMS();
        EdiDocumentsDao ediDocumentsDao = RestoServiceLocator.get(EdiDocumentsDao.class);
        if (ediOrder.getEdiId() == null) {
            // не существует связи ресто документа с ЕДИ документом
            for (int i = 0; i < 100; i++) {
                String edition = isChain ? "" : "_RMS";
                String sfx = i == 0 ? "" : "_"+i;
                // A collision check compares the EDI system and the full identifier, with the
                // incoming date cut to the start of the day. Two documents from the same day
                // therefore clash, while documents from different days do not.
                EdiOrderDocument prev = ediDocumentsDao
                    .getEdiOrder(ediOrder.getEdiSystem(),
                        new EdiDocumentIdentifier(ediOrder.getDocumentNumber()+sfx+edition,
                                DateUtils.toStartOfTheDay(ediOrder.getDateIncoming())));
                if (prev == null) {
                    // задаем номер ЕДИ документа
                    ediOrder.setEdiId(new EdiDocumentIdentifier(ediOrder.getDocumentNumber()+sfx+edition,
                            DateUtils.toStartOfTheDay(ediOrder.getDateIncoming())));
                    return;
                }
            }
        }
    }

    /* внутренняя отправка заказа */
    private static void sendOrderInternal(@NotNull EdiOrderDocument ediOrder) {
        // The identifier is assigned before the status changes, so the single persist below stores
        // both.
        if (ediOrder.getEdiId() == null) {
            EdiApiProcessing.newEdiId(ediOrder);
        }
        // переводим заказ в статус "к отправке"
        LOG.info(String.format("Set status: %s to EDI order: %s", EdiOrderStatus.TO_SEND, ediOrder));
        // The document is flagged as EDI and set to TO_SEND together, then saved once.
        ediOrder.setIsEdiDocument(true);
        ediOrder.setEdiStatus(EdiOrderStatus.TO_SEND);
        ediOrder.mergeSaveOrUpdate();
    }

}
