/*
 * Fixed dates, each stored both as a Date and as a LocalDate derived once from the same Date
 * argument when the enum constant is built.
 */
package resto.constants;

import java.time.LocalDate;
import java.util.Date;

import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public enum DateTimeServerConstants {
    EXAMPLE_DATE(DateUtils.toDate(LocalDate.parse("2008-05-06"))),
    MAX_DATE(DateUtils.MAX_DATE),
    MIN_DATE(DateUtils.MIN_DATE);

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTime;

    @Transient
    @org.jetbrains.annotations.NotNull
    private LocalDate localDate;

    DateTimeServerConstants(Date dateTime) {
        // Stores the result of DateUtils.copyDate and computes localDate right away, so both
        // getters read fields and do no conversion.
        this.dateTime = DateUtils.copyDate(dateTime);
        localDate = DateUtils.toLocalDate(dateTime);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateTime() {
        return dateTime;
    }

    @org.jetbrains.annotations.NotNull
    public LocalDate getLocalDate() {
        return localDate;
    }
}
