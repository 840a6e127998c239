/*
 * The "localTaxes" RPC service: a local tax is created, deleted and restored in batches; a batch whose taxes
 * include each other, or with a rate above 100 %, is refused and nothing of it is stored.
 */
package resto.back.localTax;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.back.BackRpc;
import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalTaxServiceTest {

    @Test
    void createsDeletesAndRestoresTax() {
        BackRpc.fixture();
        // Guid-based names keep each run's taxes distinct; the tax is booked to an expense
        // account.
        final LocalTax tax = new LocalTax(Guid.next(), "Tax " + Guid.next(), expenseAccount());
        // The three arguments of updateLocalTaxes are the taxes to save, to delete and to restore,
        // as the calls below show.
        BackRpc.call(LocalTaxService.class, "updateLocalTaxes", List.of(new ByValue<>(tax)), null, null);
        assertEquals(tax.getName(), stored(tax.getId()).getName());

        // The stored copy, not the local object, is passed for deletion and later for restore.
        BackRpc.call(LocalTaxService.class, "updateLocalTaxes", null, List.of(stored(tax.getId())), null);
        assertTrue(stored(tax.getId()).isDeleted());
        BackRpc.call(LocalTaxService.class, "updateLocalTaxes", null, null, List.of(stored(tax.getId())));
        assertFalse(stored(tax.getId()).isDeleted());
    }

    @Test
    void refusesCircularTaxesAndRatesOutOfRange() {
        BackRpc.fixture();
        final LocalTax first = new LocalTax(Guid.next(), "First " + Guid.next(), expenseAccount());
        final LocalTax second = new LocalTax(Guid.next(), "Second " + Guid.next(), expenseAccount());
        // first includes second and second includes first, which forms a cycle. The expected
        // message names the first tax of the batch.
        first.setIncludedLocalTaxes(Map.of(second, true));
        second.setIncludedLocalTaxes(Map.of(first, true));
        DisplayableException error = assertThrows(DisplayableException.class, () -> BackRpc.call(LocalTaxService.class,
                "updateLocalTaxes", List.of(new ByValue<>(first), new ByValue<>(second)), null, null));
        assertEquals(LocalizationUtil.getMessage(RestoServerErrors.LocalTaxCircularDependencies, first.getName()),
                error.getMessage());
        // em.get gives null for an id never stored, so this shows the refused batch left no tax
        // behind.
        assertNull(stored(first.getId()));

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Any department serves; the rate is keyed by that department with a null category.
        final Department department = em.callTransactedReadonly(() -> em.getAll(Department.class).iterator().next());
        final LocalTax high = new LocalTax(Guid.next(), "High " + Guid.next(), expenseAccount());
        // A rate of 150 exceeds 100, which must raise the out-of-range error naming this tax.
        high.setPercentByCategoryByDepartment(Map.of(new DepartmentProductCategoryKey(department, null), new BigDecimal("150")));
        error = assertThrows(DisplayableException.class, () -> BackRpc.call(LocalTaxService.class,
                "updateLocalTaxes", List.of(new ByValue<>(high)), null, null));
        assertEquals(LocalizationUtil.getMessage(RestoServerErrors.LocalTaxPercentOutOfRange, high.getName()),
                error.getMessage());
        assertNull(stored(high.getId()));
    }

    /**
     * Picks the first EXPENSES account that is not a store account; orElseThrow fails the test if
     * there is none.
     */
    private static Account expenseAccount() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransactedReadonly(() -> em.getAll(Account.class).stream()
                .filter(account -> account.getType() == AccountType.EXPENSES && !account.isStore())
                .findFirst().orElseThrow());
    }

    /**
     * get, not getStrict, so an absent tax reads as null for the assertNull checks.
     */
    private static LocalTax stored(Guid id) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransactedReadonly(() -> em.get(LocalTax.class, id));
    }
}
