/*
 * Description of an alcohol product as the EGAIS directory gives it: alc code, names, kind,
 * capacity and strength, whether it is packed, and its producer or importer. Instances are
 * immutable and stored XML-serialized in documents and in the product directory. STUB stands in
 * for lines of documents that carry marks only and no product.
 */
package resto.external.egais.model;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.ImmutableSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Информация о продукции ЕГАИС.
 */
@DataClassEntityField
public class EgaisProductInfo {

    /**
     * Заглушка для позиций документов, не содержащих информации о продукции.
     */
    public static final EgaisProductInfo STUB = new EgaisProductInfo(
            null, null, null, "", null, "", null, null, null, null, null);

    /**
     * Коды вида продукции пива, пивных напитков, сидра, пуаре и медовухи: такая продукция не
     * относится к крепкой.
     */
    private static final Set<String> NOT_STRONG_PRODUCT_V_CODES = ImmutableSet.of("500", "510", "520", "261", "262", "263");

    @Nullable
    private final String identityId;

    /**
     * Признак упакованной продукции; null - неизвестно.
     */
    @Nullable
    private final Boolean packed;

    @Nullable
    private final EgaisProductType type;

    @EgaisConstraint(EgaisConstraints.ANY_STRING_255)
    @NotNull
    private final String fullName;

    @EgaisConstraint(EgaisConstraints.ANY_STRING_64)
    @Nullable
    private final String shortName;

    /**
     * Код алкогольной продукции (АП) в ЕГАИС.
     */
    @EgaisConstraint(EgaisConstraints.NOT_EMPTY_STRING_64)
    @NotNull
    private final String alcCode;

    /**
     * Емкость упаковки, л.
     */
    @Nullable
    private final BigDecimal capacity;

    /**
     * Содержание спирта, %.
     */
    @Nullable
    private final BigDecimal alcVolume;

    @Nullable
    private final EgaisOrganizationInfo producer;

    @Nullable
    private final EgaisOrganizationInfo importer;

    /**
     * Код вида продукции.
     */
    @Nullable
    private final String productVCode;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EgaisProductInfo() {
        identityId = null;
        packed = null;
        type = null;
        fullName = null;
        shortName = null;
        alcCode = null;
        capacity = null;
        alcVolume = null;
        producer = null;
        importer = null;
        productVCode = null;
    }

    public EgaisProductInfo(@Nullable String identityId,
                            @Nullable Boolean packed,
                            @Nullable EgaisProductType type,
                            @NotNull String fullName,
                            @Nullable String shortName,
                            @NotNull String alcCode,
                            @Nullable BigDecimal capacity,
                            @Nullable BigDecimal alcVolume,
                            @Nullable EgaisOrganizationInfo producer,
                            @Nullable EgaisOrganizationInfo importer,
                            @Nullable String productVCode) {
        this.identityId = identityId;
        this.packed = packed;
        this.type = type;
        this.fullName = fullName;
        this.shortName = shortName;
        this.alcCode = alcCode;
        this.capacity = capacity;
        this.alcVolume = alcVolume;
        this.producer = producer;
        this.importer = importer;
        this.productVCode = productVCode;
    }

    @Nullable
    public String getIdentityId() {
        return identityId;
    }

    @Nullable
    public Boolean getPacked() {
        return packed;
    }

    /**
     * Продукция заведомо упакована; неизвестная упаковка сюда не относится.
     */
    public boolean isReallyPacked() {
        return Boolean.TRUE.equals(packed);
    }

    /**
     * Крепкая продукция: все, кроме пива, пивных напитков, сидра, пуаре и медовухи.
     */
    public boolean isStrong() {
        return productVCode == null || !NOT_STRONG_PRODUCT_V_CODES.contains(productVCode.trim());
    }

    @Nullable
    public EgaisProductType getType() {
        return type;
    }

    @NotNull
    public String getFullName() {
        return fullName;
    }

    @Nullable
    public String getShortName() {
        return shortName;
    }

    @NotNull
    public String getAlcCode() {
        return alcCode;
    }

    @Nullable
    public BigDecimal getCapacity() {
        return capacity;
    }

    @Nullable
    public BigDecimal getAlcVolume() {
        return alcVolume;
    }

    @Nullable
    public EgaisOrganizationInfo getProducer() {
        return producer;
    }

    @Nullable
    public EgaisOrganizationInfo getImporter() {
        return importer;
    }

    /**
     * Производитель, а если он не указан - импортер.
     */
    @Nullable
    public EgaisOrganizationInfo getProducerOrImporter() {
        return producer != null ? producer : importer;
    }

    @Nullable
    public String getProductVCode() {
        return productVCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EgaisProductInfo that = (EgaisProductInfo) o;
        return Objects.equals(identityId, that.identityId) &&
                Objects.equals(packed, that.packed) &&
                type == that.type &&
                Objects.equals(fullName, that.fullName) &&
                Objects.equals(shortName, that.shortName) &&
                Objects.equals(alcCode, that.alcCode) &&
                Objects.equals(capacity, that.capacity) &&
                Objects.equals(alcVolume, that.alcVolume) &&
                Objects.equals(producer, that.producer) &&
                Objects.equals(importer, that.importer) &&
                Objects.equals(productVCode, that.productVCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identityId, packed, type, fullName, shortName, alcCode, capacity, alcVolume, producer, importer, productVCode);
    }

    @Override
    public String toString() {
        return "EgaisProductInfo{" +
                "alcCode='" + alcCode + '\'' +
                ", fullName='" + fullName + '\'' +
                ", packed=" + packed +
                ", capacity=" + capacity +
                ", alcVolume=" + alcVolume +
                ", productVCode='" + productVCode + '\'' +
                ", producer=" + producer +
                ", importer=" + importer +
                '}';
    }
}
