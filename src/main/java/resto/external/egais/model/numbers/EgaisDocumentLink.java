/*
 * Abstract persistent base for entities that link an EGAIS record to an internal back-office
 * document by its type, id, number and date. Subclasses inherit these four required, immutable
 * columns, an index on the document id column, a readable toString form and a comparator that
 * orders links by document date. The full constructor is the only way to set the link fields, so a
 * link never changes after it is created.
 */
package resto.external.egais.model.numbers;

import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.documents.DocumentType;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.utils.DateUtils;

/**
 * Field access means the persistence layer reads and writes the final fields directly rather than
 * through getters, which is why the no-argument constructor below can leave them null.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@TableIndexes(
    @TableIndex(columnNames = "document_id")
)
public abstract class EgaisDocumentLink extends Entity {
    @Type(type = "resto.back.documents.DocumentTypeMapping")
    @Column(length = 32)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final DocumentType internalDocumentType;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid internalDocumentId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String internalDocumentNumber;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Date internalDocumentDate;

    /**
     * Used only for the persistence layer to build an instance before filling its fields from a
     * row, so every field is null until then; code that calls the getters on such an instance gets
     * null despite the not-null annotations.
     */
    protected EgaisDocumentLink() {
        internalDocumentType = null;
        internalDocumentId = null;
        internalDocumentNumber = null;
        internalDocumentDate = null;
    }

    /**
     * Every argument is required; the id goes to the base entity and the rest become the link's
     * fixed values.
     */
    protected EgaisDocumentLink(
        @org.jetbrains.annotations.NotNull Guid id,
        @org.jetbrains.annotations.NotNull DocumentType internalDocumentType,
        @org.jetbrains.annotations.NotNull Guid internalDocumentId,
        @org.jetbrains.annotations.NotNull String internalDocumentNumber,
        @org.jetbrains.annotations.NotNull Date internalDocumentDate
    ) {
        super(id);

        this.internalDocumentType = internalDocumentType;
        this.internalDocumentId = internalDocumentId;
        this.internalDocumentNumber = internalDocumentNumber;
        // The date is passed through DateUtils.copyDateNotNull instead of being stored as given.
        this.internalDocumentDate = DateUtils.copyDateNotNull(internalDocumentDate);
    }

    @org.jetbrains.annotations.NotNull
    public DocumentType getInternalDocumentType() {
        return internalDocumentType;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getInternalDocumentId() {
        return internalDocumentId;
    }

    @org.jetbrains.annotations.NotNull
    public String getInternalDocumentNumber() {
        return internalDocumentNumber;
    }

    /**
     * Returns the stored Date instance itself, so a caller that mutates it changes this entity's
     * state.
     */
    @org.jetbrains.annotations.NotNull
    public Date getInternalDocumentDate() {
        return internalDocumentDate;
    }

    /**
     * %tF prints the date as year-month-day, and %<tT reuses that same argument to print
     * hour:minute:second after it.
     */
    @Override
    protected String toStringOverride() {
        return String.format(
            "%s {%s, %s %s on %tF %<tT}",
            super.toStringOverride(),
            internalDocumentId,
            internalDocumentType,
            internalDocumentNumber,
            internalDocumentDate
        );
    }

    /**
     * Compares only the document dates, with null dates sorted before all others; links with equal
     * dates compare as 0 whatever their type or number.
     */
    public static class LinkComparator implements Comparator<EgaisDocumentLink> {

        @Override
        public int compare(EgaisDocumentLink di1, EgaisDocumentLink di2) {
            return Ordering.natural().nullsFirst()
                .compare(di1.internalDocumentDate, di2.internalDocumentDate);
        }

    }
}
