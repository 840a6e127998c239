/*
 * Product analysis by assembly charts: productsInfo.getDisassembledAmounts turns 3 portions of a dish whose
 * chart takes 0.2 kg of a goods into 0.6 kg of that goods.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.back.store.StoreRpc.byId;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.newProduct;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;

class ProductsAssemblyInfoServiceTest {

    @Test
    void disassemblesDishIntoIngredients() {
        final Product dish = newProduct(ProductType.DISH, "info-dish");
        final Product goods = newGoods("info-ingredient");
        // The chart puts 0.2 kg of the goods into each portion and dates from yesterday, so it is
        // the current chart on today's date.
        ProductsAssemblyChartServiceTest.saveChart(dish, goods, "0.2");

        // Asks for 3 portions of the dish with a null size, on today's date, on a store of the
        // database; 3 × 0.2 gives 0.6 kg of the goods.
        final Map<Product, BigDecimal> amounts = op(ProductsAssemblyInfoService.class, "getDisassembledAmounts",
                "productSizeSet", Map.of(ProductSizeKey.of(dish, null), dec("3")),
                "date", new Date(), "store", someStore());
        assertEquals(1, amounts.size(), amounts.toString());
        // byId matches by id because the answer holds its own product instances, and compareTo
        // accepts 0.6 at any scale the server returns.
        assertEquals(0, dec("0.6").compareTo(byId(amounts, goods)), amounts.toString());
    }
}
