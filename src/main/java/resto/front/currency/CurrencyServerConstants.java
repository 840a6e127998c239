/*
 * Limits of the currency settings the server accepts: the smallest and the largest number of
 * decimal places money is shown with.
 */
package resto.front.currency;

public enum CurrencyServerConstants {
    MIN_DISPLAY_PRECISION(0),
    MAX_DISPLAY_PRECISION(4);

    private final int precision;

    CurrencyServerConstants(int precision) {
        this.precision = precision;
    }

    public int getPrecision() {
        return precision;
    }
}
