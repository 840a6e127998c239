/*
 * Builders of SQL expression text for the functions whose syntax differs between the supported
 * database vendors (MS SQL Server and PostgreSQL). Each method takes SQL expression text and
 * returns SQL expression text for the vendor configured in RestoProperties; the arguments are
 * inserted as they are, so they may contain placeholders that the caller substitutes later.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;

public final class DbSqlFunctions {

    private DbSqlFunctions() {
    }

    /**
     * Drops the fractional part of a numeric expression (rounds toward zero), e.g. for "7 / 3"
     * the value 2.
     */
    @NotNull
    public static String truncNumber(@NotNull String expr) {
        switch (vendor()) {
            case MSSQL:
                return String.format("ROUND(%s, 0, 1)", expr);
            case POSTGRES:
                return String.format("TRUNC(%s)", expr);
            default:
                throw unsupported();
        }
    }

    /**
     * Adds amount units to a date/time expression.
     *
     * @param unit   one of year, month, day, hour, minute, second
     * @param amount SQL expression of the (possibly negative) number of units
     * @param expr   date/time SQL expression
     */
    @NotNull
    public static String dateAdd(@NotNull String unit, @NotNull String amount, @NotNull String expr) {
        String normalizedUnit = unit.trim().toLowerCase();
        switch (normalizedUnit) {
            case "year":
            case "month":
            case "day":
            case "hour":
            case "minute":
            case "second":
                break;
            default:
                throw new IllegalArgumentException("Unsupported date part: " + unit);
        }
        switch (vendor()) {
            case MSSQL:
                return String.format("DATEADD(%s, %s, %s)", normalizedUnit, amount, expr);
            case POSTGRES:
                return String.format("(%s + (%s) * INTERVAL '1 %s')", expr, amount, normalizedUnit);
            default:
                throw unsupported();
        }
    }

    /**
     * Converts an expression of any type (text, uniqueidentifier/uuid, number) to a character
     * string, so that it can be compared, aggregated by MAX and united with string columns.
     */
    @NotNull
    public static String typeToString(@NotNull String expr) {
        switch (vendor()) {
            case MSSQL:
                return String.format("CAST(%s AS NVARCHAR(MAX))", expr);
            case POSTGRES:
                return String.format("CAST(%s AS VARCHAR)", expr);
            default:
                throw unsupported();
        }
    }

    @NotNull
    private static DbVendor vendor() {
        return RestoServiceLocator.get(RestoProperties.class).getDbVendor();
    }

    private static IllegalStateException unsupported() {
        return new IllegalStateException("Unsupported database vendor: " + vendor());
    }
}
