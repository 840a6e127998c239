/*
 * Helpers for Properties: the subset of keys with a prefix (the prefix removed), and text
 * templates with ${Name} placeholders filled from properties.
 */
package resto.utils;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;

public final class PropertiesUtils {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)}");

    private PropertiesUtils() {
    }

    /**
     * The properties whose keys start with the prefix, under the keys without it.
     */
    @NotNull
    public static Properties getPropertiesWithPrefix(@NotNull Properties properties, @NotNull String prefix) {
        final Properties result = new Properties();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                result.setProperty(name.substring(prefix.length()), properties.getProperty(name));
            }
        }
        return result;
    }

    /**
     * The template with every ${Name} replaced by the property of that name. An unknown name is an
     * error when strict, else the placeholder stays as it is.
     */
    @NotNull
    public static String substituteProperties(@NotNull String template, @NotNull Properties properties, boolean strict)
            throws DisplayableException {
        final Matcher matcher = PLACEHOLDER.matcher(template);
        final StringBuffer result = new StringBuffer(template.length());
        while (matcher.find()) {
            final String name = matcher.group(1);
            final String value = properties.getProperty(name);
            if (value == null && strict) {
                throw new DisplayableException(String.format("Unknown field ${%s} in text: %s", name, template));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
