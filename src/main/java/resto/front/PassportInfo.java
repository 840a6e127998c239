/*
 * A person's passport data kept with the user: series, number, issuing authority and issue date.
 * Immutable; a change replaces the whole value.
 */
package resto.front;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.DateInfo;

/**
 * Embedded passport value in which all four parts may be null. The parts are set only through the
 * four-argument constructor and have no setters, so a change means building a new value.
 */
@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class PassportInfo {

    @Nullable
    private String series;
    @Nullable
    private String number;
    @Nullable
    private String issuer;
    @Nullable
    private DateInfo issueDate;

    /**
     * JPA needs a no-argument constructor for an embeddable; every field stays null when this one
     * is used.
     */
    @ConstructorWithoutArgs
    protected PassportInfo() {
    }

    public PassportInfo(@Nullable String series, @Nullable String number, @Nullable String issuer, @Nullable DateInfo issueDate) {
        this.series = series;
        this.number = number;
        this.issuer = issuer;
        this.issueDate = issueDate;
    }

    @Nullable
    public String getSeries() {
        return series;
    }

    @Nullable
    public String getNumber() {
        return number;
    }

    @Nullable
    public String getIssuer() {
        return issuer;
    }

    @Nullable
    public DateInfo getIssueDate() {
        return issueDate;
    }
}
