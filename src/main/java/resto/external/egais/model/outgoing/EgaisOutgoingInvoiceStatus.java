/*
 * Lists the outgoing invoice statuses. Each constant is tagged with one private Editable category,
 * and the constructor turns that category into five boolean flags that the EgaisEditableStatus
 * accessors return. The categories map one-to-one to flags, except that ACCOUNTABLE, ANSWERABLE
 * and REPEALED all set accountable. getEditableStatuses collects every constant whose editable
 * flag is set.
 */
package resto.external.egais.model.outgoing;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.external.egais.model.EgaisEditableStatus;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisOutgoingInvoiceStatus implements LocalizableName, EgaisEditableStatus, EnumeratedAsString {
    //Начальный статус
    NO_ACK(Editable.EDITABLE),

    //Отправлен получателю
    TO_SEND(Editable.ACCOUNTABLE),
    SENT(Editable.ACCOUNTABLE),
    ERROR_TO_SEND(Editable.EDITABLE),

    //БД ЕГАИС
    CONFIRMED_BY_EGAIS(Editable.ACCOUNTABLE),
    REJECTED_BY_EGAIS(Editable.EDITABLE),

    //Получатель
    CONFIRMED_BY_RECIPIENT(Editable.ACCOUNTABLE),
    REJECTED_BY_RECIPIENT(Editable.CANCELLED),
    CONFIRMED_WITH_CHANGES_BY_RECIPIENT(Editable.ANSWERABLE),

    //Отправлен получателю ответ
    ANSWER_TO_SEND(Editable.ACCOUNTABLE),
    ANSWER_SENT(Editable.ACCOUNTABLE),
    ERROR_TO_SEND_ANSWER(Editable.ANSWERABLE),

    ANSWER_CONFIRMED_BY_EGAIS(Editable.ACCOUNTABLE),
    ANSWER_REJECTED_BY_EGAIS(Editable.ANSWERABLE),

    //Финальный статус
    CONFIRMED(Editable.ACCOUNTABLE),
    REJECTED(Editable.CANCELLED),
    REPEALED_LATER(Editable.REPEALED);

    private final boolean editable;
    private final boolean accountable;
    private final boolean cancelled;
    private final boolean answerable;
    private final boolean repealed;

    EgaisOutgoingInvoiceStatus(@NotNull Editable editable) {
        this.editable = (editable == Editable.EDITABLE);
        // ANSWERABLE and REPEALED also count as accountable, so
        // CONFIRMED_WITH_CHANGES_BY_RECIPIENT reports both isAccountable and isAnswerable, and
        // REPEALED_LATER reports both isAccountable and isRepealed. CANCELLED sets only cancelled,
        // so REJECTED is not accountable.
        this.accountable = (editable == Editable.ACCOUNTABLE || editable == Editable.ANSWERABLE || editable == Editable.REPEALED);
        this.answerable = (editable == Editable.ANSWERABLE);
        this.cancelled = (editable == Editable.CANCELLED);
        this.repealed = (editable == Editable.REPEALED);
    }

    /**
     * Used only as a constructor argument. A new value here also needs a branch in the
     * constructor, or constants tagged with it get all five flags false.
     */
    private enum Editable {
        EDITABLE,
        ACCOUNTABLE,
        CANCELLED,
        ANSWERABLE,
        REPEALED
    }

    @NotNull
    public static Set<EgaisOutgoingInvoiceStatus> getEditableStatuses() {
        // Scans values() on every call and returns a new set. With the current constants that set
        // is NO_ACK, ERROR_TO_SEND and REJECTED_BY_EGAIS.
        return Arrays.stream(EgaisOutgoingInvoiceStatus.values()).filter(EgaisOutgoingInvoiceStatus::isEditable).collect(Collectors.toSet());
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public boolean isAccountable() {
        return accountable;
    }

    @Override
    public boolean isAnswerable() {
        return answerable;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isRepealed() {
        return repealed;
    }
}
