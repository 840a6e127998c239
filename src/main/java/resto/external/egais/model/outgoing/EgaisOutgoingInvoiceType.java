/*
 * Kinds of waybills the organization sends through EGAIS, named as in the exchange format: an
 * invoice or a return, shipped from or to this organization, and a move between its own
 * places, which only the fourth format version knows.
 */
package resto.external.egais.model.outgoing;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisOutgoingInvoiceType implements LocalizableName, EnumeratedAsString {

    /**
     * Расходная накладная от нас
     */
    WB_INVOICE_FROM_ME,

    /**
     * Приходная накладная к нам
     */
    WB_INVOICE_TO_ME,

    /**
     * Возврат от нас
     */
    WB_RETURN_FROM_ME,

    /**
     * Возврат к нам
     */
    WB_RETURN_TO_ME,

    /**
     * Внутреннее перемещение между подразделениями организации
     */
    WB_INTERNAL
}
