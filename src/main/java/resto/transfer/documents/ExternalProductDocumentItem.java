/*
 * Holds the product side of an external document line: codes and names of the product, its
 * accounting group, tax category, type, main measure unit and container, plus amount and cost
 * figures. setProduct copies all of these from a Product. The cost setters keep costPrice and
 * costPriceByUnit consistent with amount, so amount has to be set before either of them is called.
 * Subclasses such as ExternalOutgoingInvoiceItem read productCode and amount directly in their own
 * conversions.
 */
package resto.transfer.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.MappingConst;
import resto.transfer.menu.ExternalMenuItem;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;

@DataClass
public class ExternalProductDocumentItem extends ExternalStoreDocumentItem {
    protected String productCode;
    private String productName;
    private String productId;
    @DefaultNull
    private String productAccountGroupName;
    @DefaultNull
    private String productAccountGroupCode;
    /**
     * Null until setProduct or setAmount supplies a value; setCostPrices, setFullCostPrices and
     * addAmmount all compute with it.
     */
    protected BigDecimal amount;
    @DefaultNull
    private BigDecimal costPriceByUnit;
    @DefaultNull
    private BigDecimal costPrice;
    @DefaultNull
    private String taxCategoryName;
    @DefaultNull
    private BigDecimal ndsProductPercent;
    // Константа из MappingConst
    @DefaultNull
    private Integer productType;
    @DefaultNull
    private String productTypeName;
    @Nullable
    private String outerEanCode;
    private String measureUnitName;
    private String measureUnitCode;
    private String containerCode;
    private String containerName;
    @DefaultNull
    private BigDecimal amountInContainer;

    public void setCostPrices(BigDecimal costPriceByUnit) {
        if (costPriceByUnit != null) {
            this.costPriceByUnit = costPriceByUnit;
            // Example: unit cost 10 and amount 2.5 give costPrice 25. The amount is rounded with
            // the amount strategy and the product with the money strategy. A null argument leaves
            // both costs unchanged.
            this.costPrice = DecimalUtils.MATH_MONEY_STRATEGY.multiply(this.costPriceByUnit, DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount));
        }
    }

    public void setFullCostPrices(final BigDecimal costPrice) {
        this.costPrice = costPrice;
        final BigDecimal roundedAmount = DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount);
        // costPrice is always replaced, but the unit cost is only recomputed when the rounded
        // amount is neither null nor zero; otherwise the earlier costPriceByUnit stays. Example:
        // costPrice 25 over amount 2.5 gives 10.
        if (!DecimalUtils.isNullOrZero(roundedAmount)) {
            this.costPriceByUnit = DecimalUtils.MATH_MONEY_STRATEGY.divide(this.costPrice, roundedAmount);
        }
    }

    public void setCostPrice(final BigDecimal costPrice) {
        this.costPrice = costPrice;
    }

    public void setCostPriceByUnit(final BigDecimal costPriceByUnit) {
        this.costPriceByUnit = costPriceByUnit;
    }

    @NotNull
    public BigDecimal getCostPriceSafe() {
        // Wraps the field in DecimalUtils.guardNulls so callers get a value declared @NotNull even
        // when no cost was set.
        return DecimalUtils.guardNulls(costPrice);
    }

    @NotNull
    public BigDecimal getCostPriceByUnitSafe() {
        return DecimalUtils.guardNulls(costPriceByUnit);
    }


    /**
     * A null product leaves every product field as it was, and a null amount keeps the current
     * amount. The method can therefore be called to fill in only one side.
     */
    protected void setProduct(Product product, BigDecimal amount, @Nullable Guid containerId) {
        if (product != null) {
            this.productCode = product.getNum();
            this.productId = String.valueOf(product.getLocalId());
            this.productName = product.getName();
            this.ndsProductPercent = ProductHelper.getVatPercent(product);

            if (product.getAccountingCategory() != null) {
                this.productAccountGroupName = product.getAccountingCategory().getName();
                this.productAccountGroupCode = product.getAccountingCategory().getCode();
            }

            // Type id and localized name come from ExternalMenuItem.convert; when it yields null,
            // both fields keep their previous values.
            MappingConst productTypeInfo = ExternalMenuItem.convert(product, false);
            if (productTypeInfo != null) {
                this.productType = productTypeInfo.getId();
                this.productTypeName = LocalizationUtil.getEnumName(productTypeInfo);
            }

            if (product.getMainUnit() != null) {
                measureUnitName = product.getMainUnit().getName();
                // A main unit with a negative local id stops the conversion with a displayable
                // error naming the unit, so no negative unit code is ever written.
                if (product.getMainUnit().getLocalId() < 0) {
                    throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.DoNotSetCodeForUnitOfMeasure),
                            product.getMainUnit().getName()));
                } else {
                    measureUnitCode = String.valueOf(product.getMainUnit().getLocalId());
                }
            }

            if (containerId != null) {
                // Every container is checked without breaking, so if several share the id the last
                // one wins; an id not in the list leaves the container fields unset.
                for (Container container : product.getContainers()) {
                    if (containerId.equals(container.getId())) {
                        containerName = container.getName();
                        // The code concatenates the product number and the container id's hash, so
                        // number "A1" with hash 42 gives "A142" and a negative hash adds a minus
                        // sign.
                        containerCode = product.getNum() + container.getId().hashCode();
                        amountInContainer = container.getCount();
                    }
                }
            }

            if (product.getTaxCategory() != null) {
                taxCategoryName = product.getTaxCategory().getName();
            }

            if (product.getOuterEconomicActivityNomenclatureCode() != null) {
                outerEanCode = product.getOuterEconomicActivityNomenclatureCode().getOuterEanCode();
            }
        }
        if (amount != null) {
            this.amount = amount;
        }
    }


    public String getProductCode() {
        return productCode;
    }


    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }


    public String getProductName() {
        return productName;
    }


    public void setProductName(String productName) {
        this.productName = productName;
    }


    public String getProductId() {
        return productId;
    }


    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductAccountGroupName() {
        return productAccountGroupName;
    }

    public void setProductAccountGroupName(String productAccountGroupName) {
        this.productAccountGroupName = productAccountGroupName;
    }

    public String getTaxCategoryName() {
        return taxCategoryName;
    }

    public void setTaxCategoryName(String taxCategoryName) {
        this.taxCategoryName = taxCategoryName;
    }

    public BigDecimal getNdsProductPercent() {
        return ndsProductPercent;
    }

    public void setNdsProductPercent(BigDecimal ndsProductPercent) {
        this.ndsProductPercent = ndsProductPercent;
    }

    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public void setProductTypeName(String productTypeName) {
        this.productTypeName = productTypeName;
    }


    public BigDecimal getAmount() {
        return amount;
    }


    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * amount must already be non-null. Unlike setCostPrices, the new total is not rounded before
     * multiplying: amount 2 plus 3 with unit cost 10 gives costPrice 50.
     */
    public void addAmmount(BigDecimal addAmount) {
        this.amount = this.amount.add(addAmount);
        this.costPrice = DecimalUtils.MATH_MONEY_STRATEGY.multiply(this.costPriceByUnit, this.amount);
    }

    @Nullable
    public String getOuterEanCode() {
        return outerEanCode;
    }

    public void setOuterEanCode(@Nullable String outerEanCode) {
        this.outerEanCode = outerEanCode;
    }

    public String getMeasureUnitName() {
        return measureUnitName;
    }

    @Override
    public String toString() {
        // The amount is shown rounded by the amount strategy, so it may differ from the stored
        // value.
        return String.format("Product=%s(%s) amount=%s", productName, productCode, DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount));
    }
}
