/*
 * Describes a costing chart for one product: how many units of the product the chart yields, and
 * the ordered list of component items that make up that yield. The chart keeps its own item list,
 * and the parent chart class works on it through getModifiableItems.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.CachedEntityWithItems;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class StationChart extends AbstractProductChart<StationChartItem> implements CachedEntityWithItems {
    /**
     * Элементы калькуляционной карты
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected List<StationChartItem> items;
    /**
     * Выход полуфабриката (на сколько единиц полуфабриката записана КК)
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal amount;

    /**
     * No-argument constructor that leaves the fields unset, for use by the data layer.
     */
    protected StationChart() {
    }

    /**
     * A new chart takes effect from DateUtils.MIN_DATE and starts with an empty item list.
     */
    public StationChart(Product product, @org.jetbrains.annotations.NotNull BigDecimal amount) {
        super(DateUtils.MIN_DATE, product);
        this.amount = amount;
        this.items = new ArrayList<>();
    }

    /**
     * Reports the item count through CollectionsUtil.tryGetSize rather than reading the list size
     * directly.
     */
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    @Override
    public StationChartItem addItem(
            Product product,
            BigDecimal amount
    ) {
        // The new item gets the same amount as its in, middle and out value; its sort weight is
        // the current item count, so items sort in the order they were added.
        StationChartItem item = new StationChartItem(product, amount, amount, amount, getItems().size());
        addItem(item);
        return item;
    }

    @Override
    protected List<StationChartItem> getModifiableItems() {
        // Returns the live list, not a copy, so changes made through it change the chart.
        return items;
    }

    /**
     * Выход полуфабриката (на сколько единиц полуфабриката записана КК)
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    @SuppressWarnings("NullableProblems")
    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }
}
