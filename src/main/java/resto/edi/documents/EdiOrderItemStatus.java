/*
 * Supplier's answer on one line of an EDI order: not yet confirmed, accepted as ordered, accepted
 * with changes, or rejected.
 */
package resto.edi.documents;

import resto.db.DataClassEntityField;

/**
 * Статус позиции заказа
 */
@DataClassEntityField
public enum EdiOrderItemStatus {

    /**
     * Поставщик еще не подтвердил позицию
     */
    NOT_CONFIRMED,

    /**
     * Позиция принята без изменений
     */
    ACCEPTED,

    /**
     * Позиция принята с изменениями
     */
    CHANGED,

    /**
     * Позиция отклонена
     */
    REJECTED
}
