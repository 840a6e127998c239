/*
 * RPC service "discountType": discount types need at least one order service type, are added,
 * updated, removed and restored once each; discount periods are added, saved again, and removed only
 * while no discount type uses them; a loyalty-card discount type is built with its defaults.
 */
package resto.front.order.discount;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.sales.OrderServiceType;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.front.FrontRpc;
import resto.front.card.DiscountCardType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.callFailing;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.newEntity;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.withField;

class DiscountServiceTest {

    /**
     * Generic types for the ByValue-wrapped discount type and period arguments, which class
     * literals cannot express.
     */
    private static final java.lang.reflect.Type BY_VALUE_TYPE = new TypeToken<ByValue<DiscountType>>() {}.getType();
    private static final java.lang.reflect.Type BY_VALUE_PERIOD = new TypeToken<ByValue<DiscountPeriod>>() {}.getType();

    /**
     * Returns a deep clone made inside read, so callers can change it without touching the entity
     * manager's instance; for an unknown id the result is null, which the empty-service-types
     * check relies on.
     */
    private static <T extends DiscountType> T storedCopy(Class<T> cls, Guid id) {
        return read(() -> XMLConverter.INSTANCE.deepClone(RestoServiceLocator.get(EntityManager.class).get(cls, id), false));
    }

    /**
     * newEntity creates the entity with the given id, and withField sets percent directly on the
     * returned object.
     */
    private static DiscountCardType newType(BigDecimal percent) {
        final DiscountCardType type = newEntity(DiscountCardType.class, Guid.next());
        type.setNameLocal("Discount " + UUID.randomUUID());
        return withField(type, "percent", percent);
    }

    private static String id(String name, Guid id) {
        return arg(name, Guid.class, id);
    }

    @Test
    void managesDiscountTypes() {
        server();
        final DiscountCardType empty = newType(BigDecimal.TEN);
        // An empty set of order service types must make the add fail and store nothing.
        empty.setServiceTypes(EnumSet.noneOf(OrderServiceType.class));
        callFailing("discountType", "addDiscountType", arg("discountType", BY_VALUE_TYPE, ByValue.wrap(empty)));
        assertNull(storedCopy(DiscountType.class, empty.getId()));

        final DiscountCardType type = newType(BigDecimal.TEN);
        // The add result carries the id of the type that was sent.
        final DiscountServiceResult added = call(DiscountServiceResult.class, "discountType", "addDiscountType",
                arg("discountType", BY_VALUE_TYPE, ByValue.wrap(type)));
        assertEquals(type.getId(), added.getId());
        final DiscountCardType copy = storedCopy(DiscountCardType.class, type.getId());
        // The change is made on a clone of the stored type and then sent back through
        // updateDiscountType.
        copy.setServiceTypes(EnumSet.of(OrderServiceType.COMMON));
        call("discountType", "updateDiscountType", arg("discountType", BY_VALUE_TYPE, ByValue.wrap(copy)));
        assertEquals(EnumSet.of(OrderServiceType.COMMON), storedCopy(DiscountType.class, type.getId()).getServiceTypes());

        // Remove returns true the first time and false once the type is already deleted; the type
        // stays stored and is only marked deleted. Restore follows the same pattern, and an
        // unknown id gives false.
        assertTrue(FrontRpc.<Boolean>call(Boolean.class, "discountType", "removeDiscountType", id("discountTypeId", type.getId())));
        assertFalse(FrontRpc.<Boolean>call(Boolean.class, "discountType", "removeDiscountType", id("discountTypeId", type.getId())));
        assertTrue(storedCopy(DiscountType.class, type.getId()).isDeleted());
        assertTrue(FrontRpc.<Boolean>call(Boolean.class, "discountType", "restoreDiscountType", id("discountTypeId", type.getId())));
        assertFalse(FrontRpc.<Boolean>call(Boolean.class, "discountType", "restoreDiscountType", id("discountTypeId", type.getId())));
        assertFalse(FrontRpc.<Boolean>call(Boolean.class, "discountType", "restoreDiscountType", id("discountTypeId", Guid.next())));
    }

    @Test
    void managesDiscountPeriods() {
        server();
        // A period with no entries, saved first with addDiscountPeriod.
        final DiscountPeriod period = new DiscountPeriod(Guid.next(), "Period " + UUID.randomUUID(), List.of());
        call("discountType", "addDiscountPeriod", arg("discountPeriod", BY_VALUE_PERIOD, ByValue.wrap(period)));
        final DiscountPeriod renamed = new DiscountPeriod(period.getId(), period.getName() + " renamed", List.of());
        // The same id with a new name: createOrUpdateDiscountPeriod renames the stored period
        // instead of adding a second one.
        call("discountType", "createOrUpdateDiscountPeriod", arg("discountPeriod", BY_VALUE_PERIOD, ByValue.wrap(renamed)));
        assertEquals(renamed.getName(), read(() -> RestoServiceLocator.get(EntityManager.class)
                .get(DiscountPeriod.class, period.getId()).getName()));

        // a period used by a discount type stays
        final DiscountCardType type = newType(BigDecimal.ONE);
        // The type points at the stored period instance, not at the local object.
        type.setDiscountPeriod(read(() -> RestoServiceLocator.get(EntityManager.class).get(DiscountPeriod.class, period.getId())));
        call("discountType", "addDiscountType", arg("discountType", BY_VALUE_TYPE, ByValue.wrap(type)));
        // Removal is refused while the type uses the period; once the type is removed, which only
        // marks it deleted, the period can be removed.
        assertFalse(FrontRpc.<Boolean>call(Boolean.class, "discountType", "removeDiscountPeriod", id("discountPeriodId", period.getId())));
        call("discountType", "removeDiscountType", id("discountTypeId", type.getId()));
        assertTrue(FrontRpc.<Boolean>call(Boolean.class, "discountType", "removeDiscountPeriod", id("discountPeriodId", period.getId())));
        assertTrue(FrontRpc.<Boolean>call(Boolean.class, "discountType", "restoreDiscountPeriod", id("discountPeriodId", period.getId())));
        assertFalse(FrontRpc.<Boolean>call(Boolean.class, "discountType", "restoreDiscountPeriod", id("discountPeriodId", period.getId())));
    }

    @Test
    void buildsLoyaltyCardDiscount() {
        server();
        // The arguments go as raw XML elements; the built card discount comes back with
        // applyBeforeExcludedVat set and a percent of zero.
        final DiscountCardType built = call(DiscountCardType.class, "discountType", "createIikoCard5Discount",
                "<name>Card</name><shortName>C</shortName><applyBeforeExcludedVat>true</applyBeforeExcludedVat>");
        assertNotNull(built);
        assertTrue(built.getApplyBeforeExcludedVat());
        assertEquals(0, BigDecimal.ZERO.compareTo(built.getPercent()));
    }
}
