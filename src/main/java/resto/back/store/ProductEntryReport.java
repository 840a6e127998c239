/*
 * Report of where a product is used at a date: the tree of assembly chart rows that take it in,
 * the cost prices of the products of the tree, and, for a single department, their price list
 * items.
 */
package resto.back.store;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.chain.menu.PriceListItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.EvaluableDecimalValue;

@DataClass
public class ProductEntryReport {

    private Product product;
    private Date date;
    private AssemblyChartItemTree tree;
    private Map<Product, EvaluableDecimalValue> costPrices;
    private Map<Product, PriceListItem> priceListItems;

    @ConstructorWithoutArgs
    protected ProductEntryReport() {
    }

    public ProductEntryReport(@NotNull Product product, @NotNull Date date, @NotNull AssemblyChartItemTree tree,
                              @NotNull Map<Product, EvaluableDecimalValue> costPrices,
                              @NotNull Map<Product, PriceListItem> priceListItems) {
        this.product = product;
        this.date = DateUtils.copyDate(date);
        this.tree = tree;
        this.costPrices = costPrices;
        this.priceListItems = priceListItems;
    }

    public Product getProduct() {
        return product;
    }

    public Date getDate() {
        return date;
    }

    public AssemblyChartItemTree getTree() {
        return tree;
    }

    public Map<Product, EvaluableDecimalValue> getCostPrices() {
        return costPrices;
    }

    public Map<Product, PriceListItem> getPriceListItems() {
        return priceListItems;
    }
}
