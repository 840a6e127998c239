/*
 * Processing status of an incoming invoice, where each constant belongs to one Editable group. The
 * group fixes four boolean flags once, when the constant is constructed. Callers such as
 * EgaisIncomingInvoice.reprocessLocal read those flags rather than the group itself.
 * getEditableStatuses collects the statuses that still allow edits.
 */
package resto.external.egais.model.incoming;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.external.egais.model.EgaisEditableStatus;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisIncomingInvoiceStatus implements LocalizableName, EgaisEditableStatus, EnumeratedAsString {

    NO_ACK(Editable.EDITABLE),
    TO_SEND(Editable.ACCOUNTABLE),
    SENT(Editable.ACCOUNTABLE),
    ERROR_TO_SEND(Editable.EDITABLE),
    CHANGED_ACT_CONFIRMED_BY_EGAIS(Editable.ACCOUNTABLE),
    CHANGED_ACT_REJECTED_BY_EGAIS(Editable.EDITABLE),
    CHANGED_ACT_CONFIRMED_BY_SUPPLIER(Editable.ACCOUNTABLE),
    CHANGED_ACT_REJECTED_BY_SUPPLIER(Editable.CANCELLED),
    CONFIRMED(Editable.ACCOUNTABLE),
    REJECTED(Editable.CANCELLED),
    REPEALED_LATER(Editable.REPEALED),
    ;

    /**
     * Exactly one of editable, cancelled or accountable-without-repealed holds for each group, but
     * REPEALED sets both accountable and repealed. For example, REPEALED_LATER gives
     * editable=false, accountable=true, cancelled=false and repealed=true.
     */
    EgaisIncomingInvoiceStatus(@NotNull Editable editable) {
        this.statusGroup = editable;
        this.editable = editable == Editable.EDITABLE;
        this.accountable = editable == Editable.ACCOUNTABLE || editable == Editable.REPEALED;
        this.cancelled = editable == Editable.CANCELLED;
        this.repealed = editable == Editable.REPEALED;
    }

    public enum Editable {
        EDITABLE,
        ACCOUNTABLE,
        CANCELLED,
        REPEALED,
    }

    @Transient
    @NotNull
    private final Editable statusGroup;
    private final boolean editable;
    private final boolean accountable;
    private final boolean cancelled;
    private final boolean repealed;

    @NotNull
    public static Set<EgaisIncomingInvoiceStatus> getEditableStatuses() {
        // With the current constants this yields NO_ACK, ERROR_TO_SEND and
        // CHANGED_ACT_REJECTED_BY_EGAIS, as a new set on every call.
        return Arrays.stream(EgaisIncomingInvoiceStatus.values())
                .filter(EgaisIncomingInvoiceStatus::isEditable)
                .collect(Collectors.toSet());
    }

    @NotNull
    public Editable getStatusGroup() {
        return statusGroup;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Also true for REPEALED_LATER, so a document repealed afterwards keeps counting in local
     * processing.
     */
    public boolean isAccountable() {
        return accountable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isRepealed() {
        return repealed;
    }
}
