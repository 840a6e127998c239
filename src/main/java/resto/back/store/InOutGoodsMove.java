/*
 * Wraps a map from each Product to its InOutItem, starting empty. The getter exposes the live map,
 * and the setter swaps in the map the caller supplies.
 */
package resto.back.store;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class InOutGoodsMove {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Product, InOutItem> inOutProducts = new HashMap<>();

    @org.jetbrains.annotations.NotNull
    public Map<Product, InOutItem> getInOutProducts() {
        return inOutProducts;
    }

    public void setInOutProducts(@org.jetbrains.annotations.NotNull Map<Product, InOutItem> inOutProducts) {
        this.inOutProducts = inOutProducts;
    }
}
