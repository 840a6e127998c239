/*
 * Embeddable key of a mark-table row, made of the permit document's source id, its bRegId and an
 * optional mark. Equality, hashing and ordering cover all three parts. Instances are immutable, so
 * the derived keys are new objects. The value "*" in bRegId or in the mark makes a search
 * template, which validate refuses to persist; getPartialBRRegSearchKey builds such a template.
 */
package resto.external.egais.marktable;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Ключ строки таблицы соответствий между кодом маркировки Ф2 и разрешительным документом ЕГАИС
 */
@DataClassEntityField
@Embeddable
public class EgaisMarkTableItemKey implements Comparable<EgaisMarkTableItemKey>, Validatable {
    /** ИД разрешительного документа в ЕГАИС */
    @Column(length = 64)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String sourceRarId;
    /** ЕГАИС-код разрешительного документа */
    @Column(length = 64)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String bRegId;
    /** код маркировки */
    @Embedded
    @Nullable
    private final EgaisMark egaisMark;

    /**
     * Used only by the persistence layer; a key built this way breaks the non-null rules until it
     * is loaded.
     */
    protected EgaisMarkTableItemKey() {
        this.sourceRarId = null;
        this.bRegId = null;
        this.egaisMark = null;
    }

    public EgaisMarkTableItemKey(@org.jetbrains.annotations.NotNull String sourceRarId,
                                 @org.jetbrains.annotations.NotNull String bRegId, @Nullable EgaisMark egaisMark) {
        this.sourceRarId = sourceRarId;
        this.bRegId = bRegId;
        this.egaisMark = egaisMark;
    }

    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // A "*" in bRegId or in the mark marks the key as a search template, and saving it is
        // reported as a validation error.
        if ("*".equals(bRegId) || (egaisMark != null && "*".equals(egaisMark.getMark()))) {
            info.error("search key may not be saved");
        }
    }

    /** короткий ключ с усечением по разрешительному документу */
    @org.jetbrains.annotations.NotNull
    public EgaisMarkTableItemKey getBoundBRegKey(){
        // Drops the mark, giving the key of a row bound to the whole bRegId. EgaisMarkTable checks
        // this key alongside the full key.
        return new EgaisMarkTableItemKey(sourceRarId, bRegId, null);
    }

    /** ключ-шаблон поиска по разрешительному документу с частичным знаком поиска по коду KM */
    @org.jetbrains.annotations.NotNull
    public EgaisMarkTableItemKey getPartialBRRegSearchKey(){
        // Same source and bRegId with the mark set to "*". EgaisMarkTable passes it to
        // LoadedEgaisMarkTableItemsDao when a new item has no mark.
        return new EgaisMarkTableItemKey(sourceRarId, bRegId, new EgaisMark("*"));
    }

    @org.jetbrains.annotations.NotNull
    public String getSourceRarId() {
        return sourceRarId;
    }

    @org.jetbrains.annotations.NotNull
    public String getbRegId() {
        return bRegId;
    }

    @Nullable
    public EgaisMark getEgaisMark() {
        return egaisMark;
    }

    @Override
    public int compareTo(@org.jetbrains.annotations.NotNull EgaisMarkTableItemKey that) {
        // Orders by sourceRarId, then bRegId, then mark, with null bRegId and null mark first. For
        // example, (A:B:null) sorts before (A:B:m). sourceRarId must be non-null because it is
        // compared without a null-safe ordering.
        return ComparisonChain.start()
                .compare(sourceRarId, that.sourceRarId)
                .compare(bRegId, that.bRegId, Ordering.natural().nullsFirst())
                .compare(egaisMark, that.egaisMark, Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final EgaisMarkTableItemKey that = (EgaisMarkTableItemKey) o;
        // Compares all three parts null-safely, matching hashCode below and compareTo above, so
        // keys behave consistently in hash maps and sorted sets.
        return Objects.equals(sourceRarId, that.sourceRarId) &&
                Objects.equals(bRegId, that.bRegId) &&
                Objects.equals(egaisMark, that.egaisMark);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceRarId, bRegId, egaisMark);
    }

    @Override
    public String toString() {
        // Prints (source:bRegId:fields); a key without a mark prints null in the third slot.
        return String.format("(%s:%s:%s)", sourceRarId, bRegId, egaisMark == null ? null : egaisMark.formatFields());
    }
}
