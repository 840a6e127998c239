/*
 * Processing states of an incoming EDI invoice, from its creation through processing and the
 * receiving advice sent back to the EDI server, to payment.
 */
package resto.edi.documents;

import resto.db.DataClassEntityField;

/**
 * Статус обработки входящей накладной EDI
 */
@DataClassEntityField
public enum EdiInvoiceStatus {

    /**
     * Создана, но еще не обработана
     */
    CREATED,

    /**
     * Обработана
     */
    PROCESSED,

    /**
     * Уведомление о приемке готово к отправке
     */
    TO_SEND,

    /**
     * Уведомление о приемке передано в EDI-сервер
     */
    SENT,

    /**
     * Оплачена
     */
    PAID
}
