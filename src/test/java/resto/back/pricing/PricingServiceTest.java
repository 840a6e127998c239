/*
 * The "pricing" RPC service: a percent strategy turns base prices into category prices, and the markup
 * calculation for a department answers for every requested product.
 */
package resto.back.pricing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.RoundMode;
import resto.chain.menu.RoundRule;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PredefinedGuids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PricingServiceTest {

    @Test
    void pricesCategoryAndDepartmentMarkups() {
        BackRpc.fixture();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final DepartmentEntity department = em.callTransactedReadonly(
                () -> em.getAll(DepartmentEntity.class).iterator().next());
        final Product product = em.callTransactedReadonly(
                () -> em.getStrict(Product.class, PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId()));

        final PriceListItemKey key = new PriceListItemKey(product, department);
        final Map<PriceListItemKey, BigDecimal> prices = BackRpc.call(PricingService.class, "calculatePricesForCategory",
                Map.of(key, new BigDecimal("200")), new PercentPricingStrategy(new BigDecimal("30")));
        assertEquals(1, prices.size());
        assertEquals(0, new BigDecimal("260").compareTo(prices.values().iterator().next()));

        final PricingParameters parameters = new PricingParameters();
        parameters.setProducts(List.of(product));
        parameters.setDate(new Date());
        parameters.setRoundRule(new RoundRule(RoundMode.MATH, new BigDecimal("0.01")));
        parameters.setCustomMarkupPercent(BigDecimal.TEN);
        final Map<Product, PricingInfo> markups = BackRpc.call(PricingService.class,
                "calculatePriceMarkupsForDepartment", department, parameters);
        assertTrue(markups.containsKey(product), markups.toString());
    }
}
