/*
 * Gives the server's locale (the language of its texts and of a new database's data) and checks
 * that it agrees with the locale the database was created with.
 */
package resto.localization;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface LocaleAccessor {

    /**
     * The accessor of the JVM's default locale.
     */
    LocaleAccessor DEFAULT_LOCALE_ACCESSOR = new DefaultLocaleAccessor();

    @NotNull
    Locale getLocale();

    /**
     * Throws LocaleMismatchException when the server's and the database's locales differ.
     */
    void checkLocale();
}
