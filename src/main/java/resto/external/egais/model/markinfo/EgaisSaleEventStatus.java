/*
 * Lists the processing states of sale events and their items. Each state is built from a set of
 * traits that become three boolean flags, read by isError, shouldProcess and mayRenew.
 */
package resto.external.egais.model.markinfo;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisSaleEventStatus implements LocalizableName, EnumeratedAsString {

    /**
     * NEW and TRY_AGAIN get processed, TRY_AGAIN and ERROR count as errors, EXPIRED and ERROR may
     * be renewed, and PROCESSED has no trait.
     */
    NEW(Trait.SHOULD_PROCESS),
    EXPIRED(Trait.MAY_RENEW),
    TRY_AGAIN(Trait.SHOULD_PROCESS, Trait.IS_ERROR),
    ERROR(Trait.IS_ERROR, Trait.MAY_RENEW),
    PROCESSED();

    private enum Trait {
        IS_ERROR,
        SHOULD_PROCESS,
        MAY_RENEW,
    }

    private final boolean isError;
    private final boolean shouldProcess;
    private final boolean mayRenew;

    public static final int MAX_LENGTH = 10;

    EgaisSaleEventStatus(@NotNull Trait... traits) {
        // Names are stored in columns of MAX_LENGTH, so a longer constant fails class
        // initialisation; TRY_AGAIN, at 9 characters, fits.
        if (this.name().length() > MAX_LENGTH) {
            throw RestoException.format("Enum name too long: %s.%s", this.getClass().getSimpleName(), this.name());
        }
        // Each flag is true when its trait appears among the arguments; repeated traits change
        // nothing, and an empty list gives all false.
        this.isError = Arrays.asList(traits).contains(Trait.IS_ERROR);
        this.shouldProcess = Arrays.asList(traits).contains(Trait.SHOULD_PROCESS);
        this.mayRenew = Arrays.asList(traits).contains(Trait.MAY_RENEW);
    }

    public boolean isError() {
        return isError;
    }

    public boolean shouldProcess() {
        return shouldProcess;
    }

    public boolean mayRenew() {
        return mayRenew;
    }
}
