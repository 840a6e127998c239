/*
 * Supplies the JVM's default locale as the current locale, and its checkLocale does nothing.
 */
package resto.localization;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class DefaultLocaleAccessor implements LocaleAccessor {
    @NotNull
    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }

    @Override
    public void checkLocale() {
    }
}
