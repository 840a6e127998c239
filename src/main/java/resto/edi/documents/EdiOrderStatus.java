/*
 * Lists the states an EDI order passes through, from creation and sending to confirmation,
 * delivery and closing, and groups them for callers through isTerminal and isConfirmedByEdiServer.
 */
package resto.edi.documents;

import resto.db.DataClassEntityField;

/**
 * Статус заказа
 */
@DataClassEntityField
public enum EdiOrderStatus {

    /**
     * Создан, но еще не обработан
     */
    CREATED,

    /**
     * Обработан и согласован с Поставщиком, ему еще не отправлен
     */
    PROCESSED,

    /**
     * Согласован с Поставщиком, ему отправляется
     */
    TO_SEND_REQ,

    /**
     * Согласован с Поставщиком, ему отправляется
     */
    TO_SEND,

    /**
     * Передан в EDI-сервер
     */
    SENT,

    /**
     * Подтвержден на EDI-сервере
     */
    CONFIRMED,

    /**
     * Подтвержден с изменениями на EDI-сервере
     */
    CONFIRMED_WITH_CHANGES,

    /**
     * Отправлен в доставку
     */
    DESPATCHED,

    /**
     * Исполнен
     */
    EXECUTED,

    /**
     * Аннулирован
     */
    DISCARDED,

    /**
     * Помечен на закрытие, но еще не дошел до EDI-сервера
     */
    CANCELED_REQ,

    /**
     * Закрыт
     */
    CANCELED;

    public boolean isTerminal() {
        // Only DISCARDED, EXECUTED and CANCELED end the order; with no default branch every other
        // constant, CANCELED_REQ included, falls through to false.
        switch (this) {
            case DISCARDED:
            case EXECUTED:
            case CANCELED:
                return true;
        }
        return false;
    }

    public boolean isConfirmedByEdiServer() {
        // True for CONFIRMED, CONFIRMED_WITH_CHANGES, DESPATCHED and the three terminal states, so
        // isTerminal implies this; CREATED through SENT and CANCELED_REQ give false.
        switch (this) {
            case CONFIRMED:
            case CONFIRMED_WITH_CHANGES:
            case DESPATCHED:
            case DISCARDED:
            case EXECUTED:
            case CANCELED:
                return true;
        }
        return false;
    }
}
