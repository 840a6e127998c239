/*
 * Where a repeal request stands: we asked to repeal a document of ours, the other side asked us to
 * repeal one, or the request was answered by repealing or by keeping the document. Only a received
 * request waits for our answer, and a request counts in the balances only once it is answered with
 * a repeal.
 */
package resto.external.egais.model.repeal;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisRequestRepealStatus implements LocalizableName, EnumeratedAsString {

    // Запрос на отмену отправлен нами
    REQUESTED(false, false),

    // Запрос на отмену получен от контрагента
    RECEIVED(false, true),

    // Документ аннулирован
    REPEALED(true, false),

    // В аннулировании отказано
    RETAINED(false, false);

    private final boolean accountable;
    private final boolean answerable;

    EgaisRequestRepealStatus(boolean accountable, boolean answerable) {
        this.accountable = accountable;
        this.answerable = answerable;
    }

    public boolean isAccountable() {
        return accountable;
    }

    public boolean isAnswerable() {
        return answerable;
    }
}
