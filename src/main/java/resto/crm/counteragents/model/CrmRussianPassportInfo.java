/*
 * Passport data of a CRM person in the Russian format: series, number, issuing authority and issue
 * date. Embedded in the person.
 */
package resto.crm.counteragents.model;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Field access means the persistence layer reads and writes the four private fields directly, so
 * the class needs no setters and stays read-only to Java callers.
 */
@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class CrmRussianPassportInfo {

    @Nullable
    private String series;
    @Nullable
    private String number;
    @Nullable
    private String issuer;
    @Nullable
    private Date issueDate;

    /**
     * Used only when the object is built without arguments; every field then stays null until the
     * persistence layer fills it.
     */
    @ConstructorWithoutArgs
    protected CrmRussianPassportInfo() {
    }

    /**
     * Every part may be null. The Date is stored as passed, so a caller that changes it afterwards
     * changes this object too.
     */
    public CrmRussianPassportInfo(@Nullable String series, @Nullable String number, @Nullable String issuer, @Nullable Date issueDate) {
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

    /**
     * Returns the stored Date itself, not a copy.
     */
    @Nullable
    public Date getIssueDate() {
        return issueDate;
    }
}
