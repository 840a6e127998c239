/*
 * Upgrades OrderPaymentEvent entities by giving a concrete class name, Discount or OrderIncrease,
 * to discount and increase properties that have none. Downgrade never changes anything.
 */
package resto.replication.conversion;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

public class OrderPaymentEventAdapter implements ModelChangeAdapter {

    /**
     * A sentinel passed as the fallback to getConcreteClassName. Getting it back is taken to mean
     * the element has no class name of its own.
     */
    public static final String NO_CLASS = "NO_CLASS";

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("OrderPaymentEvent");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "OrderPaymentEventAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue orderPaymentEvent) {
        XMLValue discount = orderPaymentEvent.tryGetProperty("discount");
        XMLValue increase = orderPaymentEvent.tryGetProperty("increase");
        boolean wasChanged = false;

        // Absent or null-marked properties are skipped, and an element that already has a class
        // name keeps it.
        if (discount != null && !discount.isNull() && NO_CLASS.equals(discount.getConcreteClassName(NO_CLASS))) {
            discount.setConcreteClassName("Discount");
            wasChanged = true;
        }

        // The increase property follows the same rule independently, so one event can have zero,
        // one or both properties renamed.
        if (increase != null && !increase.isNull() && NO_CLASS.equals(increase.getConcreteClassName(NO_CLASS))) {
            increase.setConcreteClassName("OrderIncrease");
            wasChanged = true;
        }

        // Returns true if at least one of the two properties got a class name.
        return wasChanged;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
