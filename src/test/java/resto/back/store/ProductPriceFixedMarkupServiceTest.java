/*
 * Fixed-markup prices: goods received at 10 per kg get, through priceMarkup, the price of their cost with a
 * 50 % markup in every department.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.RoundMode;
import resto.chain.menu.RoundRule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;
import static resto.back.store.outgoingInvoice.OutgoingInvoiceServiceTest.receive;

class ProductPriceFixedMarkupServiceTest {

    @Test
    void pricesByCostWithMarkup() {
        final Product goods = newGoods("markup-goods");
        // Receives 4 units at a price of 10, which gives the goods a cost of 10 per kg on the
        // store.
        receive(goods, someStore(), "4", "10");
        // The price comes from the cost price, is raised by a markup of 50 and is rounded to 0.01
        // with RoundMode.MATH; for a cost of 10 this gives 10 × 1.5 = 15.
        final ProductPriceMarkupOptions options = new ProductPriceMarkupOptions(ProductPriceMarkupPriceSourceKind.COST_PRICE,
                new RoundRule(RoundMode.MATH, dec("0.01")), null, dec("50"), null, true, null);

        // Only one key is asked for, the goods with a null size, and departments and priceCategory
        // are passed as null; the answer maps each department to prices by product size key.
        final Map<DepartmentEntity, Map<ProductSizeKey, BigDecimal>> prices = op(ProductPriceFixedMarkupService.class,
                "calculatePricesWithFixedMarkupAndThresholdForDepartments",
                "products", Set.of(ProductSizeKey.of(goods, null)), "departments", null, "date", new Date(),
                "markupOptions", options, "priceCategory", null);
        // An empty answer would let the loop below pass without checking anything, so at least one
        // department is required.
        assertFalse(prices.isEmpty());
        for (Map<ProductSizeKey, BigDecimal> byProduct : prices.values()) {
            assertEquals(1, byProduct.size(), byProduct.toString());
            final BigDecimal price = byProduct.values().iterator().next();
            // compareTo ignores scale, so 15, 15.0 and 15.00 all pass where equals would fail on a
            // different scale.
            assertEquals(0, dec("15").compareTo(price), price.toString());
        }
    }
}
