/*
 * Confirm state of an incoming invoice, where each constant fixes at construction whether it is
 * editable. getEditableStatuses collects those constants, and with the current values that is just
 * RECEIVED.
 */
package resto.external.egais.model.incoming;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisIncomingInvoiceConfirmStatus implements LocalizableName, EnumeratedAsString {

    RECEIVED(true),
    CONFIRMED(false),
    DISCARDED(false),
    REPEALED(false);

    EgaisIncomingInvoiceConfirmStatus(boolean editable) {
        this.editable = editable;
    }

    @NotNull
    public static Set<EgaisIncomingInvoiceConfirmStatus> getEditableStatuses() {
        // Builds a new set on each call by filtering values() on the editable flag.
        return Arrays.stream(EgaisIncomingInvoiceConfirmStatus.values())
                .filter(EgaisIncomingInvoiceConfirmStatus::isEditable)
                .collect(Collectors.toSet());
    }

    private final boolean editable;

    public boolean isEditable() {
        return editable;
    }

}
