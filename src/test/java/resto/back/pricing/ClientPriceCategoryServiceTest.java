/*
 * The "clientPriceCategory" RPC service: categories are created, renamed, deleted and restored, a taken code or
 * name is refused, and generated codes follow one another, skipping a stored one.
 */
package resto.back.pricing;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.back.BackRpc;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientPriceCategoryServiceTest {

    @Test
    void createsUpdatesDeletesAndCodesCategories() {
        BackRpc.fixture();
        // A Guid in the code keeps it unique across runs, so the uniqueness checks do not refuse
        // this category.
        final String code = "pc" + Guid.next();
        // createCategory returns the category with its id, which every later lookup uses.
        final ClientPriceCategory created = BackRpc.call(ClientPriceCategoryService.class, "createCategory",
                new ByValue<>(new ClientPriceCategory("Guests " + code, code, new PercentPricingStrategy(BigDecimal.TEN))));
        assertEquals("Guests " + code, stored(created.getId()).getName());

        // The update keeps the id and code and changes the name and the percent strategy; only the
        // name is checked.
        BackRpc.call(ClientPriceCategoryService.class, "updateCategory", new ByValue<>(new ClientPriceCategory(
                created.getId(), "Renamed " + code, code, new PercentPricingStrategy(BigDecimal.ONE))));
        assertEquals("Renamed " + code, stored(created.getId()).getName());

        // The stored copy is passed both to delete and to restore, and the flag decides which.
        BackRpc.call(ClientPriceCategoryService.class, "setCategoriesDeleted", List.of(stored(created.getId())), true);
        assertTrue(stored(created.getId()).isDeleted());
        BackRpc.call(ClientPriceCategoryService.class, "setCategoriesDeleted", List.of(stored(created.getId())), false);
        assertFalse(stored(created.getId()).isDeleted());

        // Two calls without a stored category in between still differ by 1, so each call advances
        // the generated code by itself.
        final long first = Long.parseLong(BackRpc.call(ClientPriceCategoryService.class, "generateNextCode"));
        final long second = Long.parseLong(BackRpc.call(ClientPriceCategoryService.class, "generateNextCode"));
        assertEquals(first + 1, second);
    }

    @Test
    void generatedCodeSkipsAStoredCode() {
        BackRpc.fixture();
        // Going by the previous test, the next call would give the current code + 1; storing that
        // code first makes the generator pass over it.
        final String taken = Long.toString(Long.parseLong(BackRpc.call(ClientPriceCategoryService.class, "generateNextCode")) + 1);
        BackRpc.call(ClientPriceCategoryService.class, "createCategory",
                new ByValue<>(new ClientPriceCategory("Coded " + Guid.next(), taken, new PercentPricingStrategy(BigDecimal.TEN))));
        // Only inequality with the taken code is checked, not the value the generator picks
        // instead.
        assertNotEquals(taken, BackRpc.call(ClientPriceCategoryService.class, "generateNextCode"));
    }

    @Test
    void refusesTakenCodeOrName() {
        BackRpc.fixture();
        final String code = "pc" + Guid.next();
        BackRpc.call(ClientPriceCategoryService.class, "createCategory",
                new ByValue<>(new ClientPriceCategory("Taken " + code, code, new PercentPricingStrategy(BigDecimal.TEN))));

        // Same code, other name: the error is CODE_NOT_UNIQUE with the code formatted into it.
        DisplayableException error = assertThrows(DisplayableException.class, () -> BackRpc.call(
                ClientPriceCategoryService.class, "createCategory", new ByValue<>(new ClientPriceCategory(
                        "Other " + code, code, new PercentPricingStrategy(BigDecimal.TEN)))));
        assertEquals(String.format(LocalizationUtil.getMessage(RestoServerErrors.CODE_NOT_UNIQUE), code), error.getMessage());
        // Same name, with a code made different by the added x, so only the name conflicts and
        // NAME_NOT_UNIQUE names the taken name.
        error = assertThrows(DisplayableException.class, () -> BackRpc.call(
                ClientPriceCategoryService.class, "createCategory", new ByValue<>(new ClientPriceCategory(
                        "Taken " + code, code + "x", new PercentPricingStrategy(BigDecimal.TEN)))));
        assertEquals(String.format(LocalizationUtil.getMessage(RestoServerErrors.NAME_NOT_UNIQUE), "Taken " + code),
                error.getMessage());
    }

    /**
     * em.get, so a category absent from the database reads as null.
     */
    private static ClientPriceCategory stored(Guid id) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransactedReadonly(() -> em.get(ClientPriceCategory.class, id));
    }
}
