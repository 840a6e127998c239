/*
 * Spring message source that reads its bundles from .resx resources (see
 * ResxResourceBundleControl) instead of properties files. Configured like
 * ResourceBundleMessageSource, with base names such as "resources/RestoServerErrors"; a fallback
 * locale may be set for keys missing in the requested locale.
 */
package resto.localization;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.support.ResourceBundleMessageSource;

public class ResxMessageSource extends ResourceBundleMessageSource {

    private final ResxResourceBundleControl control = new ResxResourceBundleControl();

    public void setFallbackLocale(@Nullable Locale fallbackLocale) {
        control.setFallbackLocale(fallbackLocale);
    }

    @Override
    public ResourceBundle doGetBundle(@NotNull String basename, @NotNull Locale locale) throws MissingResourceException {
        final ClassLoader classLoader = getBundleClassLoader();
        return ResourceBundle.getBundle(basename, locale,
                classLoader != null ? classLoader : ResxMessageSource.class.getClassLoader(), control);
    }
}
