/*
 * Data type of a report column, which tells clients how to format and filter its values: the Java
 * type of the values and, for dates, the display pattern.
 */
package resto.utils;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public enum ColumnType {
    /** Text. */
    STRING(String.class, null),
    /** Whole number. */
    INTEGER(Integer.class, null),
    /** Quantity. */
    AMOUNT(BigDecimal.class, null),
    /** Money sum. */
    MONEY(BigDecimal.class, null),
    /** Percentage. */
    PERCENT(BigDecimal.class, null),
    /** Date without time. */
    DATE(Date.class, "dd.MM.yyyy"),
    /** Date with time. */
    DATETIME(Date.class, "dd.MM.yyyy HH:mm"),
    /** Date shown with the day of week. */
    DATE_WITH_DAY(Date.class, "dd.MM.yyyy, EEE"),
    /** Day and month name. */
    DATE_MONTH_FORMAT(Date.class, "d MMMM"),
    /** Month. */
    MONTH(Date.class, "MMMM yyyy"),
    /** Year. */
    YEAR(Date.class, "yyyy"),
    /** Value of a localizable enumeration. */
    ENUM(Enum.class, null),
    /** Entity id. */
    ID(Guid.class, null),
    /** Id given as text. */
    ID_STRING(String.class, null),
    /** Duration given in seconds. */
    DURATION_IN_SECONDS(Long.class, null),
    /** Any other object, shown by its text. */
    OBJECT(Object.class, null);

    @NotNull
    @Transient
    private final Class<?> dataType;
    @Nullable
    private final String pattern;

    ColumnType(@NotNull Class<?> dataType, @Nullable String pattern) {
        this.dataType = dataType;
        this.pattern = pattern;
    }

    @NotNull
    public Class<?> getDataType() {
        return dataType;
    }

    /**
     * The date format pattern of date columns, null for the others.
     */
    @Nullable
    public String getPattern() {
        return pattern;
    }
}
