/*
 * Holds an embeddable composite key that identifies a mark by source RarId, bRegId and the
 * EgaisMark value, and it is embedded into EgaisMarkFirstPartialWriteoffInfo. equals and hashCode
 * cover all three fields, giving value semantics for use in hashed collections. compareTo defines
 * a total order over the same fields in a fixed sequence, for use in sorted collections.
 */
package resto.external.egais.marktable;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.external.egais.model.markinfo.EgaisMark;

@DataClassEntityField
@Embeddable
public class EgaisMarkFirstPartialWriteoffInfoKey implements Comparable<EgaisMarkFirstPartialWriteoffInfoKey> {

    @Column(length = 64)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String sourceRarId;

    @Column(length = 64)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String bRegId;

    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final EgaisMark egaisMark;

    /**
     * For persistence only; leaves every field null until the loader fills them, so toString would
     * fail on such an instance before that.
     */
    @ConstructorWithoutArgs
    protected EgaisMarkFirstPartialWriteoffInfoKey() {
        sourceRarId = null;
        bRegId = null;
        egaisMark = null;
    }

    public EgaisMarkFirstPartialWriteoffInfoKey(@org.jetbrains.annotations.NotNull String sourceRarId,
                                                @org.jetbrains.annotations.NotNull String bRegId,
                                                @org.jetbrains.annotations.NotNull EgaisMark egaisMark) {
        this.sourceRarId = sourceRarId;
        this.bRegId = bRegId;
        this.egaisMark = egaisMark;
    }

    @org.jetbrains.annotations.NotNull
    public String getSourceRarId() {
        return sourceRarId;
    }

    @org.jetbrains.annotations.NotNull
    public String getbRegId() {
        return bRegId;
    }

    @org.jetbrains.annotations.NotNull
    public EgaisMark getEgaisMark() {
        return egaisMark;
    }

    @Override
    public int compareTo(@org.jetbrains.annotations.NotNull EgaisMarkFirstPartialWriteoffInfoKey that) {
        // Compares fields in order and stops at the first difference, so ("A","1",m) against
        // ("A","2",m) ties on sourceRarId and is decided by bRegId, giving a negative result.
        // sourceRarId uses plain natural order, while bRegId and egaisMark sort null first.
        return ComparisonChain.start()
                .compare(this.sourceRarId, that.sourceRarId)
                .compare(this.bRegId, that.bRegId, Ordering.natural().nullsFirst())
                .compare(this.egaisMark, that.egaisMark, Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() rather than instanceof means an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        EgaisMarkFirstPartialWriteoffInfoKey that = (EgaisMarkFirstPartialWriteoffInfoKey) o;
        return Objects.equals(sourceRarId, that.sourceRarId) &&
                Objects.equals(bRegId, that.bRegId) &&
                Objects.equals(egaisMark, that.egaisMark);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal keys always produce equal hashes.
        return Objects.hash(sourceRarId, bRegId, egaisMark);
    }

    @Override
    public String toString() {
        // Prints as (sourceRarId:bRegId:markFields) and calls formatFields() on the mark, so the
        // mark must be set.
        return String.format("(%s:%s:%s)", sourceRarId, bRegId, egaisMark.formatFields());
    }
}
