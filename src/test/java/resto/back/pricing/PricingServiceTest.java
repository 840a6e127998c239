/*
 * The "pricing" RPC service: a percent strategy turns base prices into category prices, and the markup
 * calculation for a department answers for every requested product. The menu prices of a later day are those
 * that a menu change document of that day sets.
 */
package resto.back.pricing;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.store.Product;
import resto.back.store.ProductSizeKey;
import resto.back.store.ProductType;
import resto.back.store.StoreRpc;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.MenuService;
import resto.chain.menu.MenuTemplate;
import resto.chain.menu.MenuTemplateItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.RoundMode;
import resto.chain.menu.RoundRule;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.replication.dao.ReplicationDao;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

/**
 * Drives the pricing service over RPC against the shared back-office test server. The first test
 * sets up the fixture and picks the first stored department and a predefined product inside
 * read-only transactions. It then calls the category pricing and the department markup calculation
 * with them. The second test saves a menu template holding one dish at 100 through the config RPC
 * and creates a menu change document for a random future day. After waiting for the flush, it
 * reads that day's menu price back inside a config read.
 */
class PricingServiceTest {

    @Test
    void pricesCategoryAndDepartmentMarkups() {
        BackRpc.fixture();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Takes whichever department the iterator yields first. The test needs at least one
        // department, because iterator().next() throws NoSuchElementException on an empty
        // collection.
        final DepartmentEntity department = em.callTransactedReadonly(
                () -> em.getAll(DepartmentEntity.class).iterator().next());
        final Product product = em.callTransactedReadonly(
                () -> em.getStrict(Product.class, PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId()));

        // The price map sent below has this single key, with a base price of 200.
        final PriceListItemKey key = new PriceListItemKey(product, department);
        final Map<PriceListItemKey, BigDecimal> prices = BackRpc.call(PricingService.class, "calculatePricesForCategory",
                Map.of(key, new BigDecimal("200")), new PercentPricingStrategy(new BigDecimal("30")));
        assertEquals(1, prices.size());
        // A 30 percent strategy on 200 gives 200 × 1.30 = 260. compareTo is used rather than
        // equals so that a result such as 260.00 still matches despite its different scale.
        assertEquals(0, new BigDecimal("260").compareTo(prices.values().iterator().next()));

        final PricingParameters parameters = new PricingParameters();
        parameters.setProducts(List.of(product));
        parameters.setDate(new Date());
        // Rounds mathematically to a step of 0.01 and adds a custom markup of 10 percent; only the
        // presence of an answer is checked below, not its amount.
        parameters.setRoundRule(new RoundRule(RoundMode.MATH, new BigDecimal("0.01")));
        parameters.setCustomMarkupPercent(BigDecimal.TEN);
        final Map<Product, PricingInfo> markups = BackRpc.call(PricingService.class,
                "calculatePriceMarkupsForDepartment", department, parameters);
        // The returned map is the failure message, so a missing product shows what was answered
        // instead.
        assertTrue(markups.containsKey(product), markups.toString());
    }

    @Test
    void menuPricesAreThoseOfTheRequestedDay() {
        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        final Product dish = StoreRpc.newProduct(ProductType.DISH, "later-price");
        final MenuTemplate template = new MenuTemplate(Guid.next(), StoreRpc.uniqueName("later-price"), null);
        // The template's only item prices the new dish at 100, and its later reading must return
        // exactly this value.
        template.addMenuTemplateItem(new MenuTemplateItem(0, dish, null, new BigDecimal("100"), Map.of()));
        final Method save = op(MenuService.class, "saveOrUpdateMenuTemplate");
        ConfigRpc.call(save, arg(save, "menuTemplate", ByValue.wrap(template)));
        // nextInt's upper bound is exclusive, so the day lies 400 to 3999 days ahead; repeated
        // runs on the shared server are then unlikely to pick the same day.
        final LocalDate later = LocalDate.now().plusDays(ThreadLocalRandom.current().nextInt(400, 4000));
        final Date day = DateUtils.toDate(later);
        final Method create = op(MenuService.class, "createMenuChangeDocuments");
        // Begin and end are the same date, so the change document covers just that one day.
        // Existing menus are kept because deletePreviousMenu is false.
        ConfigRpc.call(create, arg(create, "templateId", template.getId()), arg(create, "departmentIds", List.of(department.getId())),
                arg(create, "beginDate", day), arg(create, "endDate", day), arg(create, "deletePreviousMenu", false));
        // The price is read only after the server's pending writes have been flushed.
        BackRpc.awaitFlush();

        final PricingService.PriceIncludedPair price = ConfigRpc.read(() -> {
            final Product product = ConfigRpc.em().getStrict(Product.class, dish.getId());
            // Asks at noon of the covered day and unwraps the nested result: first by the product
            // with a null size, then by the department with a null price category.
            return PricingService.getPricesIncludedInMenu(Set.of(product), Set.of(department), DateUtils.toDate(later, LocalTime.NOON), true)
                    .get(ProductSizeKey.of(product, null)).get(new DepartmentPriceCategoryKey(department, null));
        });
        // compareTo again ignores scale, and the price itself serves as the failure message.
        assertEquals(0, new BigDecimal("100").compareTo(price.getPrice()), String.valueOf(price.getPrice()));
        assertTrue(price.isIncludedInMenu());
    }
}
