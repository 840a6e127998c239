/*
 * Names the EGAIS document types that a ticket can refer to, and compares each stored string with
 * the type names that tickets report.
 */
package resto.external.egais.model.ticketinfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public enum EgaisDocType {

    WAYBILL("WAYBILL"),
    WAYBILLTICKET("WayBillTicket");

    @NotNull
    private final String docType;

    EgaisDocType(@NotNull String docType) {
        this.docType = docType;
    }

    /**
     * Case-insensitive, so "waybill" matches WAYBILL; a null argument gives false instead of
     * throwing.
     */
    public boolean matches(@Nullable String ticketOperationName) {
        return docType.equalsIgnoreCase(ticketOperationName);
    }

    @NotNull
    public String getDocType() {
        return docType;
    }
}
