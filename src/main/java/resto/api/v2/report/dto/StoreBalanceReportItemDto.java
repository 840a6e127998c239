/*
 * Carries one row of a store balance report: a store, an optional product, an optional amount and
 * a required sum. The fields are bound directly for XML through JAXB and for JSON through Jackson,
 * under the same four names.
 */
package resto.api.v2.report.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * With access type NONE, JAXB binds only the fields marked with XmlElement and ignores the getters
 * and setters.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class StoreBalanceReportItemDto {
    @XmlElement
    @JsonProperty("store")
    @NotNull
    UUID store;

    /**
     * Product and amount may be null. Store and sum are only annotated as non-null, and nothing in
     * this class checks them.
     */
    @XmlElement
    @JsonProperty("product")
    @Nullable
    UUID product;

    @XmlElement
    @JsonProperty("amount")
    @Nullable
    BigDecimal amount;

    @XmlElement
    @JsonProperty("sum")
    @NotNull
    BigDecimal sum;

    /**
     * A no-argument constructor lets a deserializer create an empty instance and then fill the
     * fields.
     */
    @SuppressWarnings("unused")
    protected StoreBalanceReportItemDto() {
    }

    public StoreBalanceReportItemDto(
            @NotNull UUID store,
            @Nullable UUID product,
            @Nullable BigDecimal amount,
            @NotNull BigDecimal sum
    ) {
        this.store = store;
        this.product = product;
        this.amount = amount;
        this.sum = sum;
    }

    @NotNull
    public UUID getStore() {
        return store;
    }

    public void setStore(@NotNull UUID store) {
        this.store = store;
    }

    @Nullable
    public UUID getProduct() {
        return product;
    }

    public void setProduct(@Nullable UUID product) {
        this.product = product;
    }

    @Nullable
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@Nullable BigDecimal amount) {
        this.amount = amount;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @Override
    public String toString() {
        // Null fields are still printed, so a row without a product shows its product as null.
        return MoreObjects.toStringHelper(this)
                .add("store", store)
                .add("product", product)
                .add("amount", amount)
                .add("sum", sum)
                .toString();
    }
}
