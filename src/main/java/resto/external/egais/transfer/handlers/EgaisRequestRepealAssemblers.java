/*
 * Builds EGAIS repeal requests and the repeal confirmation DTO from one internal repeal document.
 * The three request builders share one pattern: client id, number and date (each checked with
 * Util.requireNonNull), and the repealed document's reg id in a type-specific field. They differ
 * only in DTO type. The confirmation builder maps the repeal status to a conclusion and fails on
 * any status other than the two it maps.
 */
package resto.external.egais.transfer.handlers;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.external.egais.dto.generated.ConclusionType3;
import resto.external.egais.dto.generated.ConfirmRepealWB;
import resto.external.egais.dto.generated.RequestRepealACO;
import resto.external.egais.dto.generated.RequestRepealAWO;
import resto.external.egais.dto.generated.RequestRepealWB;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.utils.Util;

public class EgaisRequestRepealAssemblers {
    /**
     * Reg id of the repealed document goes to ACORegId.
     */
    public static @NotNull
    RequestRepealACO assembleRepealShopIncoming(@NotNull EgaisRequestRepeal document) {
        RequestRepealACO request = new RequestRepealACO();
        request.setClientId(document.getSourceRarId());
        // The error message is formatted on every call, which invokes the document's toString even
        // when the number is present.
        request.setRequestNumber(Util.requireNonNull(
                document.getDocumentNumber(),
                String.format("Document number must be not null to assemble request: %s", document)));
        request.setRequestDate(Util.requireNonNull(
                document.getDateIncoming(),
                String.format("Document date must be not null to assemble request: %s", document)));
        request.setACORegId(document.getRepealedRegId());
        return request;
    }

    /**
     * Same fields as the ACO request; the reg id goes to AWORegId.
     */
    public static @NotNull
    RequestRepealAWO assembleRepealShopWriteoff(@NotNull EgaisRequestRepeal document) {
        RequestRepealAWO request = new RequestRepealAWO();
        request.setClientId(document.getSourceRarId());
        request.setRequestNumber(Util.requireNonNull(
                document.getDocumentNumber(),
                String.format("Document number must be not null to assemble request: %s", document)));
        request.setRequestDate(Util.requireNonNull(
                document.getDateIncoming(),
                String.format("Document date must be not null to assemble request: %s", document)));
        request.setAWORegId(document.getRepealedRegId());
        return request;
    }

    /**
     * Same fields again; the reg id goes to WBRegId.
     */
    public static @NotNull
    RequestRepealWB assembleRepealIncomingInvoiceAct(@NotNull EgaisRequestRepeal document) {
        RequestRepealWB request = new RequestRepealWB();
        request.setClientId(document.getSourceRarId());
        request.setRequestNumber(Util.requireNonNull(
                document.getDocumentNumber(),
                String.format("Document number must be not null to assemble request: %s", document)));
        request.setRequestDate(Util.requireNonNull(
                document.getDateIncoming(),
                String.format("Document date must be not null to assemble request: %s", document)));
        request.setWBRegId(document.getRepealedRegId());
        return request;
    }

    /**
     * Never returns null: every path either builds a complete confirmation or throws.
     */
    public static ConfirmRepealWB assembleConfirmRepealOutgoingInvoiceAct(@NotNull EgaisRequestRepeal repeal) {
        ConfirmRepealWB confirm = new ConfirmRepealWB();
        confirm.setIdentity(Util.requireNonNull(repeal.getIdentityId(), "identityId"));

        ConfirmRepealWB.Header header = new ConfirmRepealWB.Header();

        final ConclusionType3 conclusion;
        // A switch on a null enum throws NullPointerException before reaching the default branch,
        // so only a non-null unmapped status gets the formatted error.
        switch (repeal.getRepealStatus()) {
            case REPEALED:
                conclusion = ConclusionType3.ACCEPTED;
                break;
            case RETAINED:
                conclusion = ConclusionType3.REJECTED;
                break;
            default:
                throw RestoException.format(
                        "Conclusion status of document is not set (repealStatus = %s): %s",
                        repeal.getRepealStatus(), repeal);
        }
        header.setIsConfirm(conclusion);

        header.setConfirmNumber(Util.requireNonNull(
                repeal.getDocumentNumber(),
                String.format("Document number must be not null to assemble request: %s", repeal)));
        header.setConfirmDate(Util.requireNonNull(
                repeal.getDateIncoming(),
                String.format("Document date must be not null to assemble request: %s", repeal)));
        header.setWBRegId(repeal.getRepealedRegId());

        // The note is set only when a comment exists, so without one the header's note stays
        // unset.
        if (repeal.getConfirmedComment() != null) {
            header.setNote(repeal.getConfirmedComment());
        }
        confirm.setHeader(header);
        return confirm;
    }
}
