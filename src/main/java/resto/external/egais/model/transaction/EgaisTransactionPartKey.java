/*
 * An immutable embeddable key for one transaction part, made of a source RAR id, an alcohol code
 * and optional A and B registration ids. Equality, hashing and ordering all use the same four
 * fields in the same order, so the key behaves the same in hash and sorted collections. isOfType
 * classifies a key by which registration ids are present.
 */
package resto.external.egais.model.transaction;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.external.egais.model.EgaisABRegIdItem;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;

@DataClassEntityField
@Embeddable
public class EgaisTransactionPartKey implements EgaisABRegIdItem, Comparable<EgaisTransactionPartKey> {

    @NotNull
    @Column(length = 64)
    @org.jetbrains.annotations.NotNull
    private final String sourceRarId;

    @NotNull
    @Column(length = 64)
    @org.jetbrains.annotations.NotNull
    private final String alcCode;

    @Column(length = 64)
    @Nullable
    private final String aRegId;

    @Column(length = 64)
    @Nullable
    private final String bRegId;

    /**
     * No-argument constructor for JPA embeddables. It leaves every field null, including
     * sourceRarId and alcCode, which are annotated not-null.
     */
    @SuppressWarnings("NullableProblems")
    protected EgaisTransactionPartKey() {
        this.sourceRarId = null;
        this.alcCode = null;
        this.aRegId = null;
        this.bRegId = null;
    }

    public EgaisTransactionPartKey(@org.jetbrains.annotations.NotNull String sourceRarId, @org.jetbrains.annotations.NotNull String alcCode, @Nullable String aRegId, @Nullable String bRegId) {
        this.sourceRarId = sourceRarId;
        this.alcCode = alcCode;
        this.aRegId = aRegId;
        this.bRegId = bRegId;
    }

    /**
     * STORE matches any key with a B registration id, whatever aRegId holds. SHOP requires both
     * ids to be null. A key with only aRegId set matches neither type. Any other balance type
     * throws RestoException.
     */
    public boolean isOfType(@org.jetbrains.annotations.NotNull EgaisBalanceDocumentType type) {
        switch (type) {
            case STORE:
                return bRegId != null;
            case SHOP:
                return aRegId == null && bRegId == null;
            default:
                throw RestoException.format("Balance type not supported: %s", type);
        }
    }

    @org.jetbrains.annotations.NotNull
    public String getSourceRarId() {
        return sourceRarId;
    }

    @org.jetbrains.annotations.NotNull
    public String getAlcCode() {
        return alcCode;
    }

    @Override
    @Nullable
    public String getARegId() {
        return aRegId;
    }

    @Override
    @Nullable
    public String getBRegId() {
        return bRegId;
    }

    /**
     * sourceRarId and alcCode are compared with their natural order and must be non-null. The
     * registration ids sort nulls first, so (r, c, null, "B1") comes before (r, c, "A1", null).
     */
    @Override
    public int compareTo(@org.jetbrains.annotations.NotNull EgaisTransactionPartKey that) {
        return ComparisonChain.start()
                .compare(this.sourceRarId, that.sourceRarId)
                .compare(this.alcCode, that.alcCode)
                .compare(this.aRegId, that.aRegId, Ordering.natural().nullsFirst())
                .compare(this.bRegId, that.bRegId, Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a subclass instance never equals a base instance
        // even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        EgaisTransactionPartKey that = (EgaisTransactionPartKey) o;
        return Objects.equals(sourceRarId, that.sourceRarId) &&
                Objects.equals(alcCode, that.alcCode) &&
                Objects.equals(aRegId, that.aRegId) &&
                Objects.equals(bRegId, that.bRegId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceRarId, alcCode, aRegId, bRegId);
    }

    @Override
    public String toString() {
        // Null ids print as the text "null", e.g. "(R1:C1:null:B1)".
        return String.format("(%s:%s:%s:%s)", sourceRarId, alcCode, aRegId, bRegId);
    }
}
