/*
 * The locale the server runs with differs from the locale its database was created with.
 */
package resto.localization;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;

public class LocaleMismatchException extends RestoException {
    /**
     * Used as both format strings for the super constructor; the first %s gets the server locale
     * and the second the database locale, for example "Server locale ru_RU does not match database
     * locale en_US".
     */
    private static final String FORMAT_STRING = "Server locale %s does not match database locale %s";

    @NotNull
    private final Locale serverLocale;
    @NotNull
    private final Locale databaseLocale;

    public LocaleMismatchException(@NotNull Locale serverLocale, @NotNull Locale databaseLocale) {
        // The error is raised in the FATAL group, and both locales are also kept in fields so a
        // handler can read them without parsing the message.
        super(Err.class, null, ErrorGroup.FATAL, null, FORMAT_STRING, FORMAT_STRING, serverLocale, databaseLocale);
        this.serverLocale = serverLocale;
        this.databaseLocale = databaseLocale;
    }

    @NotNull
    public Locale getServerLocale() {
        return serverLocale;
    }

    @NotNull
    public Locale getDatabaseLocale() {
        return databaseLocale;
    }
}
