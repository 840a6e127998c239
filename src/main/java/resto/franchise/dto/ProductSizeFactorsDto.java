/*
 * Carries a product's quantity correction factors per size for franchise replication: for each
 * size (by its franchise id) the steps of its table, from a quantity threshold to the factor.
 */
package resto.franchise.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductSize;
import resto.back.store.ProductSizeFactors;

/**
 * There is no root element annotation, so this is written only as a field of an enclosing element
 * and never as a message by itself.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductSizeFactorsDto {

    @XmlElementWrapper(name = "factors")
    @XmlElement(name = "factor")
    @NotNull
    private List<Factor> factors = new ArrayList<>();

    /**
     * Для JAXB.
     */
    private ProductSizeFactorsDto() {
    }

    /**
     * Flattens the per-size tables into one list of rows. Example: a size S whose table is {0 →
     * 1.0, 10 → 0.8} gives two rows, (S, 0, 1.0) and (S, 10, 0.8); a size with an empty table
     * gives no rows and so does not appear at all.
     */
    public ProductSizeFactorsDto(@NotNull ProductSizeFactors productSizeFactors) {
        for (Map.Entry<ProductSize, NavigableMap<BigDecimal, BigDecimal>> sizeEntry : productSizeFactors.getFactors().entrySet()) {
            UUID sizeId = DtoHelper.getOriginalUUID(sizeEntry.getKey());
            // The inner map is a NavigableMap, so each size's rows come out in ascending threshold
            // order; the order between sizes is whatever order the outer map yields.
            for (Map.Entry<BigDecimal, BigDecimal> step : sizeEntry.getValue().entrySet()) {
                factors.add(new Factor(sizeId, step.getKey(), step.getValue()));
            }
        }
    }

    @NotNull
    public List<Factor> getFactors() {
        return factors;
    }

    /**
     * Одна ступень шкалы коэффициентов размера.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Factor {
        /**
         * Every row repeats its size id, so a reader rebuilds a size's table by grouping the rows
         * on productSize.
         */
        private UUID productSize;
        private BigDecimal threshold;
        private BigDecimal factor;

        private Factor() {
        }

        Factor(UUID productSize, BigDecimal threshold, BigDecimal factor) {
            this.productSize = productSize;
            this.threshold = threshold;
            this.factor = factor;
        }

        public UUID getProductSize() {
            return productSize;
        }

        public BigDecimal getThreshold() {
            return threshold;
        }

        public BigDecimal getFactor() {
            return factor;
        }
    }
}
