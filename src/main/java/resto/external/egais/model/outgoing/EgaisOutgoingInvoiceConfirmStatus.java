/*
 * The recipient's answer to an outgoing invoice: none yet, confirmed, discarded, confirmed with
 * changes (an act of differences that waits for our answer), our answer to that act, and a
 * repeal of the invoice.
 */
package resto.external.egais.model.outgoing;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisOutgoingInvoiceConfirmStatus implements LocalizableName, EnumeratedAsString {

    // Получатель еще не ответил
    NOT_CONFIRMED,

    // Получатель подтвердил накладную
    CONFIRMED,

    // Получатель отказался от накладной
    DISCARDED,

    // Получатель прислал акт расхождений
    CHANGED_BY_RECIPIENT,

    // Мы подтвердили акт расхождений
    CONFIRMED_CHANGES_ACT,

    // Мы отклонили акт расхождений
    DISCARDED_CHANGES_ACT,

    // Накладная аннулирована
    REPEALED
}
