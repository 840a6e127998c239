/*
 * Value object that pairs a default time of day with a DocumentTimeType to describe how a
 * document's time is set. Equality and hashing cover both fields.
 */
package resto.back.store;

import java.time.LocalTime;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.DayTime;

/**
 * Параметры определения времени документа.
 */
@DataClassEntityField
public class DefaultDocumentTime {

    /**
     * Время документа по умолчанию
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DayTime documentTime;

    /**
     * Тип времени
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DocumentTimeType timeType;

    @ConstructorWithoutArgs
    public DefaultDocumentTime() {
        // Starts at DayTime.ZERO with no time type.
        this.documentTime = DayTime.ZERO;
        this.timeType = null;
    }

    public DefaultDocumentTime(@org.jetbrains.annotations.NotNull DayTime documentTime, @org.jetbrains.annotations.NotNull DocumentTimeType timeType) {
        this.documentTime = DayTime.ZERO;
        this.documentTime = documentTime;
        this.timeType = timeType;
    }

    @org.jetbrains.annotations.NotNull
    public LocalTime getDefaultDocumentTime() {
        // Converts the stored DayTime to a java.time.LocalTime on each call.
        return documentTime.toLocalTime();
    }

    @org.jetbrains.annotations.NotNull
    public DocumentTimeType getTimeType() {
        return timeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DefaultDocumentTime that = (DefaultDocumentTime) o;
        // Two instances are equal only when their times are equal by equals and their time types
        // are the same object; hashCode combines the same two fields, so the two methods stay
        // consistent.
        return Objects.equals(documentTime, that.documentTime) &&
                timeType == that.timeType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(documentTime, timeType);
    }
}
