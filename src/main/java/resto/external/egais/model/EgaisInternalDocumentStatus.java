/*
 * Lists the states of an internal EGAIS document. Each constant is placed in an Editable group,
 * and the constructor turns that group into three flags: editable, accountable and repealed.
 * getEditableStatuses filters the constants by the editable flag.
 */
package resto.external.egais.model;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisInternalDocumentStatus implements LocalizableName, EgaisEditableStatus, EnumeratedAsString {

    // Обновляется
    UPDATING(Editable.ACCOUNTABLE),

    // Нет ACK
    NO_ACK(Editable.EDITABLE),

    // Готов к отправке
    TO_SEND(Editable.ACCOUNTABLE),

    // Ожидает отправки
    PENDING_TO_SEND(Editable.EDITABLE),

    // Отправлен
    SENT(Editable.ACCOUNTABLE),

    // Ошибка при отправке
    ERROR_TO_SEND(Editable.EDITABLE),

    // Отклонен ЕГАИС
    REJECTED_BY_EGAIS(Editable.EDITABLE),

    // Принят ЕГАИС
    RECEIVED_BY_EGAIS(Editable.ACCOUNTABLE),

    // Проведен в ЕГАИС
    PROCESSED_BY_EGAIS(Editable.ACCOUNTABLE),

    // Аннулирован
    REPEALED_LATER(Editable.REPEALED);

    public static final int MAX_LENGTH = 40;

    @Transient
    @NotNull
    private final Editable statusGroup;

    private final boolean editable;
    private final boolean accountable;
    private final boolean repealed;

    EgaisInternalDocumentStatus(@NotNull Editable editable) {
        this.statusGroup = editable;
        this.editable = editable == Editable.EDITABLE;
        // REPEALED counts as accountable as well. So REPEALED_LATER is accountable and repealed
        // but not editable, while SENT, for example, is accountable only, and NO_ACK is editable
        // only.
        this.accountable = editable == Editable.ACCOUNTABLE || editable == Editable.REPEALED;
        this.repealed = editable == Editable.REPEALED;
    }

    @NotNull
    public static Set<EgaisInternalDocumentStatus> getEditableStatuses() {

        // A new set is built from values() on every call. With the current constants it holds
        // NO_ACK, PENDING_TO_SEND, ERROR_TO_SEND and REJECTED_BY_EGAIS.
        return Arrays.stream(values())
                .filter(EgaisInternalDocumentStatus::isEditable)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    public boolean isAccountable() {
        return accountable;
    }

    public boolean isRepealed() {
        return repealed;
    }

    /**
     * Группа статуса по возможности редактирования и учёта документа
     */
    public enum Editable {
        /**
         * Exactly one group applies to each status, so editable and accountable are never both
         * true for the same constant.
         */
        EDITABLE,
        ACCOUNTABLE,
        REPEALED
    }
}
