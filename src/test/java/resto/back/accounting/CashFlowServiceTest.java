/*
 * The "CashFlowService" RPC service: cash-flow categories are created, retyped with their children,
 * flagged deleted, and refused when their code or name is missing or taken or their parents form a cycle.
 */
package resto.back.accounting;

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
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test builds codes from a fresh Guid. The duplicate checks then match only categories made
 * within that test, not those of earlier runs on the same database.
 */
class CashFlowServiceTest {

    @Test
    void createsRetypesAndDeletesCategories() {
        BackRpc.fixture();
        final String code = "cf" + Guid.next();
        final CashFlowCategory parent = create(new CashFlowCategory(Guid.next(), code, "Parent " + code, null,
                CashFlowType.OPERATIONAL));
        // The child's code is the parent's code plus "c", so it differs from the parent's.
        final CashFlowCategory child = create(new CashFlowCategory(Guid.next(), code + "c", "Child " + code, parent,
                CashFlowType.OPERATIONAL));

        // Same id as the parent, only the type changed, to FINANCE. The child is then expected to
        // take FINANCE as well.
        final CashFlowCategory changed = new CashFlowCategory(parent.getId(), code, "Parent " + code, null,
                CashFlowType.FINANCE);
        BackRpc.call(CashFlowService.class, "updateCashFlowCategory", new ByValue<>(changed));
        assertEquals(CashFlowType.FINANCE, stored(parent.getId()).getType());
        assertEquals(CashFlowType.FINANCE, stored(child.getId()).getType());

        // The child is read back before being passed, then flagged deleted with true.
        BackRpc.call(CashFlowService.class, "setCashFlowCategoriesDeleted", List.of(stored(child.getId())), true);
        assertTrue(stored(child.getId()).isDeleted());
    }

    @Test
    void refusesMissingTakenAndCyclicCategories() {
        BackRpc.fixture();
        final String code = "cf" + Guid.next();
        final CashFlowCategory first = create(new CashFlowCategory(Guid.next(), code, "First " + code, null,
                CashFlowType.INVESTMENT));
        final CashFlowCategory second = create(new CashFlowCategory(Guid.next(), code + "2", "Second " + code, first,
                CashFlowType.INVESTMENT));

        // An empty code must be refused with the code-not-set message.
        assertRefused(RestoServerErrors.CashFlowService_code_is_not_set,
                new CashFlowCategory(Guid.next(), "", "Any " + code, null, CashFlowType.INVESTMENT));
        // The code equals that of the first category, so it must be refused as taken.
        assertRefused(RestoServerErrors.CashFlowService_category_with_code_exists,
                new CashFlowCategory(Guid.next(), code, "Other " + code, null, CashFlowType.INVESTMENT));
        // The code "…3" is new, but the name equals the first category's name, so the name check
        // must refuse it.
        assertRefused(RestoServerErrors.CashFlowService_category_with_name_exists,
                new CashFlowCategory(Guid.next(), code + "3", "First " + code, null, CashFlowType.INVESTMENT));

        // Rewrites the first category to have second as its parent. Second already has first as
        // its parent, so the parents would loop first → second → first.
        final CashFlowCategory cyclic = new CashFlowCategory(first.getId(), code, "First " + code, second,
                CashFlowType.INVESTMENT);
        final DisplayableException error = assertThrows(DisplayableException.class,
                () -> BackRpc.call(CashFlowService.class, "updateCashFlowCategory", new ByValue<>(cyclic)));
        assertEquals(LocalizationUtil.getMessage(RestoServerErrors.CashFlowService_cyclic_dependency_found),
                error.getMessage());
    }

    /**
     * Creation must throw DisplayableException, and its message must equal the localized text of
     * the expected error.
     */
    private static void assertRefused(RestoServerErrors expected, CashFlowCategory category) {
        final DisplayableException error = assertThrows(DisplayableException.class,
                () -> BackRpc.call(CashFlowService.class, "createCashFlowCategory", new ByValue<>(category)));
        assertEquals(LocalizationUtil.getMessage(expected), error.getMessage());
    }

    private static CashFlowCategory create(CashFlowCategory category) {
        return BackRpc.call(CashFlowService.class, "createCashFlowCategory", new ByValue<>(category));
    }

    /**
     * Reads the category by id in a read-only transaction, so the type and deletion flag come from
     * the EntityManager.
     */
    private static CashFlowCategory stored(Guid id) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransactedReadonly(() -> em.get(CashFlowCategory.class, id));
    }
}
