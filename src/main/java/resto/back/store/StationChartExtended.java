/*
 * A station chart built for a production order: the product, the ordered amount, the share of one
 * unit in the output of the product's assembly chart, and the component lines, each of which may
 * carry the nested chart of a prepared ingredient.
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
public class StationChartExtended extends AbstractProductChart<StationChartItemExtended> implements CachedEntityWithItems {

    @NotNull
    @org.jetbrains.annotations.NotNull
    protected List<StationChartItemExtended> items;

    /** Ordered amount of the product. */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal amount;

    /** One unit of the product as a share of the output its assembly chart is written for. */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal unitShare;

    protected StationChartExtended() {
    }

    public StationChartExtended(Product product, @org.jetbrains.annotations.NotNull BigDecimal amount,
                                @org.jetbrains.annotations.NotNull BigDecimal unitShare) {
        super(DateUtils.MIN_DATE, product);
        this.amount = amount;
        this.unitShare = unitShare;
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    @Override
    public StationChartItemExtended addItem(Product product, BigDecimal amount) {
        StationChartItemExtended item = new StationChartItemExtended(null, product, amount, amount, amount,
                amount, amount, amount, getItems().size());
        addItem(item);
        return item;
    }

    @Override
    protected List<StationChartItemExtended> getModifiableItems() {
        return items;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return amount;
    }
}
