/*
 * Builds the text of a card processing slip line by line for a printer with the given font widths.
 * Lines may carry the printer's font tags (<f1>, <f2>); alignWidth spreads two texts over a line,
 * the first to the left and the second to the right.
 */
package resto.front.card_processing;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChequePrintHelper {

    private final int font1Width;
    private final int font2Width;
    private final StringBuilder text = new StringBuilder();

    public ChequePrintHelper(int font1Width, int font2Width) {
        this.font1Width = font1Width;
        this.font2Width = font2Width;
    }

    public int getFont1Width() {
        return font1Width;
    }

    public int getFont2Width() {
        return font2Width;
    }

    public void println() {
        text.append('\n');
    }

    public void println(@Nullable String line) {
        text.append(StringUtils.defaultString(line)).append('\n');
    }

    /**
     * A title centred on the line in the large font.
     */
    public void printTitle(@NotNull String title) {
        println("<f1>" + StringUtils.center(title, font1Width) + "<f2>");
    }

    /**
     * left at the start and right at the end of a line of width characters, e.g. "SUM", "10.00"
     * and 12 give "SUM     10.00"; texts that do not fit are separated by one space.
     */
    @NotNull
    public String alignWidth(@Nullable String left, @Nullable String right, int width) {
        String l = StringUtils.defaultString(left);
        String r = StringUtils.defaultString(right);
        int spaces = Math.max(1, width - l.length() - r.length());
        return l + StringUtils.repeat(' ', spaces) + r;
    }

    /**
     * A sum with two decimals, e.g. 10 gives "10.00"; no sum gives "0.00".
     */
    @NotNull
    public static String formatSum(@Nullable BigDecimal sum) {
        return (sum == null ? BigDecimal.ZERO : sum).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    @NotNull
    public String getText() {
        return text.toString();
    }
}
