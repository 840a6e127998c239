/*
 * Gives the two outcomes an EGAIS ticket can report, built either from a boolean flag or from the
 * generated conclusion enum.
 */
package resto.external.egais.model.ticketinfo;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.external.egais.dto.generated.ConclusionType;

@DataClassEntityField
public enum EgaisResultStatus {
    ACCEPTED, REJECTED;

    @NotNull
    public static EgaisResultStatus fromAccepted(boolean accepted) {
        return accepted ? ACCEPTED : REJECTED;
    }

    @NotNull
    public static EgaisResultStatus fromConclusionTypeStrict(@NotNull ConclusionType conclusionType) {
        // A null conclusionType makes the switch throw NullPointerException; any constant other
        // than ACCEPTED or REJECTED falls through to the RestoException below.
        switch (conclusionType) {
            case ACCEPTED: return ACCEPTED;
            case REJECTED: return REJECTED;
        }
        throw RestoException.format("Conclusion type not implemented: %s", conclusionType);
    }
}
