/*
 * Placeholders of a document numbering template. Each has the symbol written into templates and
 * the pattern that finds it: the counter (AUTOINCREMENT) is a run of '#', as wide as the counter
 * is padded; the others are single tokens in braces for the department code, the parts of the
 * document date, the cash register, session and order numbers, and the invoice number.
 */
package resto.back.documents.numbering;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public enum DocumentNumberTemplateElement {
    AUTOINCREMENT("#", Pattern.compile("#+")),
    DEPARTMENT_ID("{DEPARTMENT}"),
    YEAR_SHORT("{YY}"),
    YEAR_LONG("{YYYY}"),
    MONTH_SHORT("{M}"),
    MONTH("{MM}"),
    DAY_SHORT("{D}"),
    DAY("{DD}"),
    CASH_NUMBER("{CASH}"),
    SESSION_NUMBER("{SESSION}"),
    ORDER_NUMBER("{ORDER}"),
    DELIVERY_NUMBER("{DELIVERY}"),
    INVOICE_NUMBER("{INVOICE}");

    @NotNull
    private final String symbol;
    @NotNull
    private final Pattern regexpPattern;

    DocumentNumberTemplateElement(@NotNull String symbol) {
        this(symbol, Pattern.compile(Pattern.quote(symbol)));
    }

    DocumentNumberTemplateElement(@NotNull String symbol, @NotNull Pattern regexpPattern) {
        this.symbol = symbol;
        this.regexpPattern = regexpPattern;
    }

    @NotNull
    public String getSymbol() {
        return symbol;
    }

    @NotNull
    public Pattern getRegexpPattern() {
        return regexpPattern;
    }
}
