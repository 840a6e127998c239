/*
 * Holds one lucky-ticket point rule: its rule type, a numeric value and the product categories it
 * covers, set once through a constructor and only read back through getters.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.back.store.ProductCategory;
import resto.db.DataClass;
import resto.db.DefaultNumber;

@DataClass
public class LuckyTicketPointRule {
    private LuckyTicketRuleType type;
    @DefaultNumber(0)
    private BigDecimal value;
    /**
     * Starts as an empty list, so an instance built with the no-argument constructor still returns
     * a non-null list.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ProductCategory> categories = new ArrayList<>();

    public LuckyTicketPointRule() {
    }

    public LuckyTicketPointRule(LuckyTicketRuleType type, BigDecimal value, @org.jetbrains.annotations.NotNull List<ProductCategory> categories) {
        this.type = type;
        this.value = value;
        // Keeps the caller's list itself, so later changes to that list also show through
        // getCategories.
        this.categories = categories;
    }

    public LuckyTicketRuleType getType() {
        return type;
    }

    public BigDecimal getValue() {
        return value;
    }

    @org.jetbrains.annotations.NotNull
    public List<ProductCategory> getCategories() {
        return categories;
    }
}
