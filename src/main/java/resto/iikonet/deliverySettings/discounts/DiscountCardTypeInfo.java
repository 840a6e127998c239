/*
 * Copies one DiscountCardType into a plain holder of its id, name, percents, limits, mode, flags
 * and department CRM ids, all read once in the constructor. Each category-to-percent map entry
 * becomes a ProductCategoryDiscountInfo, and departments are reduced to their CRM ids.
 * DeliveryDiscountsResponse lists these objects.
 */
package resto.iikonet.deliverySettings.discounts;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.front.card.DiscountCardMode;
import resto.front.card.DiscountCardType;

public class DiscountCardTypeInfo
{
    private UUID id;
    private String name;
    private BigDecimal percent;
    private Boolean isCategorisedDiscount;
    private Set<ProductCategoryDiscountInfo> productCategoryDiscounts;
    private String comment;
    private Boolean canBeAppliedSelectively;
    private BigDecimal minOrderSum;
    private DiscountCardMode mode;
    private BigDecimal sum;
    private boolean isConformationRequired;
    private boolean isManual;
    private boolean isCard;
    private boolean canApplyByCardNumber;
    private boolean isAutomatic;
    private Set<String> departmentCrmIds;

    /** Конструктор. */
    public DiscountCardTypeInfo(@NotNull DiscountCardType discountCardType)
    {
        // The category set is created before anything else and filled from the source map below,
        // so its getter never returns null.
        productCategoryDiscounts = new HashSet<>();
        // Department ids stay null when the source returns no department collection at all. An
        // empty set results only when that collection is present but empty, so the two cases
        // remain distinguishable.
        departmentCrmIds = null;
        // toUUID converts the source id so that this holder exposes a plain java.util.UUID.
        id = discountCardType.getId().toUUID();
        name = discountCardType.getName();
        comment = discountCardType.getCommentLocal();
        isCategorisedDiscount = discountCardType.isCategorisedDiscount();
        percent = discountCardType.getPercent();
        // One item is added per map entry; for example, a map with two categories at 10 and 15
        // percent yields two ProductCategoryDiscountInfo items.
        for (Map.Entry<ProductCategory, BigDecimal> categoryToPercent : discountCardType.getCategoryToPercent().entrySet())
        {
            productCategoryDiscounts.add(new ProductCategoryDiscountInfo(categoryToPercent.getKey(), categoryToPercent.getValue()));
        }
        canBeAppliedSelectively = discountCardType.isCanBeAppliedSelectively();
        minOrderSum = discountCardType.getMinOrderSum();
        mode = discountCardType.getMode();
        sum = discountCardType.getSum();
        isConformationRequired = discountCardType.isConformationRequired();
        isManual = discountCardType.isManual();
        isCard = discountCardType.isCard();
        canApplyByCardNumber = discountCardType.getCanApplyByCardNumber();
        isAutomatic = discountCardType.isAutomatic();
        if(discountCardType.getDepartments() != null)
        {
            departmentCrmIds = new HashSet<>();
            // Ids go into a set, so departments that share a CRM id leave a single entry.
            for(DepartmentEntity department : discountCardType.getDepartments())
            {
                departmentCrmIds.add(department.getCrmId());
            }
        }
    }

    public UUID getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public BigDecimal getPercent()
    {
        return percent;
    }

    public Boolean isCategorisedDiscount()
    {
        return isCategorisedDiscount;
    }

    public String getComment()
    {
        return comment;
    }

    /**
     * Returns the internal set, so a caller that modifies it changes this object.
     */
    public Set<ProductCategoryDiscountInfo> getProductCategoryDiscounts()
    {
        return productCategoryDiscounts;
    }

    public Boolean isCanBeAppliedSelectively()
    {
        return canBeAppliedSelectively;
    }

    public BigDecimal getMinOrderSum()
    {
        return minOrderSum;
    }

    public DiscountCardMode getMode()
    {
        return mode;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public boolean isConformationRequired()
    {
        return isConformationRequired;
    }

    public boolean isManual()
    {
        return isManual;
    }

    public boolean isCard()
    {
        return isCard;
    }

    public boolean isCanApplyByCardNumber()
    {
        return canApplyByCardNumber;
    }

    public boolean isAutomatic()
    {
        return isAutomatic;
    }

    /**
     * May return null, as set up in the constructor, so callers must check before iterating.
     */
    public Set<String> getDepartmentCrmIds()
    {
        return departmentCrmIds;
    }
}
