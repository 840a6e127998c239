/*
 * Text helpers for printing on devices with a fixed number of characters per line.
 */
package resto.front.print;

import org.jetbrains.annotations.NotNull;

public final class PrintUtil {

    private PrintUtil() {
    }

    /**
     * Breaks every line longer than width characters into lines of at most width characters, e.g.
     * "abcdef" at width 4 gives "abcd" and "ef". A width of zero or less leaves the text as it is.
     */
    @NotNull
    public static String adjustTextWidth(@NotNull String text, int width) {
        if (width <= 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length() + 16);
        String[] lines = text.split("\\r?\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append('\n');
            }
            String line = lines[i];
            while (line.length() > width) {
                result.append(line, 0, width).append('\n');
                line = line.substring(width);
            }
            result.append(line);
        }
        return result.toString();
    }
}
