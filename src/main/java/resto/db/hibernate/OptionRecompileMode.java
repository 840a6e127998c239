/*
 * Lists the recompile-mode values and maps a string to one of them without regard to case.
 */
package resto.db.hibernate;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum OptionRecompileMode {
    TRUE, FALSE, EXPLICIT, GUESSED, WHERE_FIELDS;

    @NotNull
    private static Map<String, OptionRecompileMode> valuesMap = Arrays.stream(values()).collect(
            Collectors.toMap(OptionRecompileMode::name, v -> v));

    @Nullable
    public static OptionRecompileMode tryValueOfIgnoreCase(@NotNull String value) {
        // The input is uppercased with the root locale, so "guessed" gives GUESSED; an unknown
        // name gives null.
        return valuesMap.get(value.toUpperCase(Locale.ROOT));
    }
}
