/*
 * States of an EGAIS balance request: created but not confirmed, queued, sent to the UTM, failed
 * to send or rejected, and answered with the balances. Only a request that has not gone out yet
 * may be edited.
 */
package resto.external.egais.model.balance;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisBalanceDocumentStatus implements LocalizableName, EnumeratedAsString {

    // Нет ACK
    NO_ACK(true),

    // Готов к отправке
    TO_SEND(false),

    // Отправлен
    SENT(false),

    // Ошибка при отправке
    ERROR_TO_SEND(true),

    // Получен ответ
    REPLY_RECEIVED(false);

    private final boolean editable;

    EgaisBalanceDocumentStatus(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }
}
