/*
 * Adds a revenueAmountTypeFrom flag to stored IncentiveProgram XML records during upgrade, and
 * leaves records unchanged on downgrade. upgrade reads two existing properties, and only when they
 * match does it create or overwrite the flag with true. Both class getters name IncentiveProgram
 * alone, and getChangeId returns the key for this change.
 */
package resto.incentive.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class IncentiveProgramRevenueAmountTypeFromAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("IncentiveProgram");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("IncentiveProgram");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue program) {
        String revenueCalculationType =
                program.tryGetPropertyValue("revenueCalculationType", input -> input.getStringValue());
        // revenuePayOnce is checked for null before it is unboxed, so a missing or null value
        // counts as false instead of throwing.
        Boolean revenuePayOnce = program.tryGetPropertyValue("revenuePayOnce", input -> input.getBooleanValue());
        // Calling equals on the literal means a null revenueCalculationType simply fails the test.
        // For example, ALL or MONTH sets the flag, and so does PERIOD with revenuePayOnce true;
        // PERIOD with revenuePayOnce false leaves the record alone.
        if ("ALL".equals(revenueCalculationType)
                || "MONTH".equals(revenueCalculationType)
                || (revenuePayOnce != null && revenuePayOnce)) {
            XMLValue revenueAmountTypeFrom = program.getOrCreateProperty("revenueAmountTypeFrom");
            revenueAmountTypeFrom.setBooleanValue(true);
            // The method returns true only on the branch that writes the property.
            return true;
        }

        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // The flag added by upgrade is never removed here, and the method always returns false.
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "IncentiveProgramRevenueAmountTypeFromAdapter";
    }
}
