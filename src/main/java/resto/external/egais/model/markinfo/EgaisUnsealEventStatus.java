/*
 * Lists the processing states of an unseal event. Each constant is built from a set of traits that
 * become three fixed flags: error, should-process and may-renew.
 */
package resto.external.egais.model.markinfo;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisUnsealEventStatus implements LocalizableName, EnumeratedAsString {
    /**
     * Новое, надо обработать.
     */
    NEW(Trait.SHOULD_PROCESS),

    /**
     * Просрочено.
     */
    EXPIRED(Trait.MAY_RENEW),

    /**
     * Ошибка, обработку надо повторить.
     */
    TRY_AGAIN(Trait.SHOULD_PROCESS, Trait.IS_ERROR),

    /**
     * Окончательная ошибка.
     */
    ERROR(Trait.IS_ERROR, Trait.MAY_RENEW),

    /**
     * Обработано, создан документ списания.
     */
    PROCESSED;

    /**
     * Runs once per constant when the enum class loads. A name longer than 10 characters would
     * fail class initialisation, keeping the names within the status column length. MAX_LENGTH is
     * a compile-time constant, which is why it can be read here.
     */
    EgaisUnsealEventStatus(@NotNull Trait ... traits) {
        if (name().length() > MAX_LENGTH) {
            throw RestoException.format("Enum name too long: %s.%s", getClass().getSimpleName(), name());
        }
        isError = Arrays.asList(traits).contains(Trait.IS_ERROR);
        shouldProcess = Arrays.asList(traits).contains(Trait.SHOULD_PROCESS);
        mayRenew = Arrays.asList(traits).contains(Trait.MAY_RENEW);
    }

    private final boolean isError;
    private final boolean shouldProcess;
    private final boolean mayRenew;

    public boolean isError() {
        return isError;
    }

    public boolean shouldProcess() {
        return shouldProcess;
    }

    public boolean mayRenew() {
        return mayRenew;
    }

    /**
     * Must match the column length of EgaisUnsealEvent.status.
     */
    public static final int MAX_LENGTH = 10;

    // Признаки статуса, по которым заполняются флаги.
    private enum Trait {
        IS_ERROR,
        SHOULD_PROCESS,
        MAY_RENEW
    }
}
