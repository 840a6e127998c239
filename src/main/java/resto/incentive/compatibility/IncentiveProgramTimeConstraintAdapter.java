/*
 * Moves IncentiveProgram XML records between data versions by adding or removing the
 * timeConstraintType and timeConstraintPeriod properties. upgrade creates both properties with
 * null values, and downgrade deletes both. Each method reports true whatever state it found. The
 * shared constants keep the class set, change id and property names the same across all the
 * methods.
 */
package resto.incentive.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Содержит действия по переходу между версиями БД при изменении в ней, касающиеся IncentiveProgram
 */
public class IncentiveProgramTimeConstraintAdapter implements ModelChangeAdapter {
    /**
     * One immutable set is returned by both class getters.
     */
    public static final Set<String> CLASS = Collections.singleton("IncentiveProgram");
    public static final String ID = "IncentiveProgramTimeConstraintAdapter";
    public static final String TIME_CONSTRAINT_TYPE_FIELD = "timeConstraintType";
    public static final String TIME_CONSTRAINT_PERIOD_FIELD = "timeConstraintPeriod";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue incentiveProgram) {
        // Both new properties are set to null, so upgraded records have no time constraint;
        // IncentiveProgramTimeConstraintProcessor still replicates such programs because their
        // period is null.
        incentiveProgram.tryCreateProperty(TIME_CONSTRAINT_TYPE_FIELD).makeNull();
        incentiveProgram.tryCreateProperty(TIME_CONSTRAINT_PERIOD_FIELD).makeNull();
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue incentiveProgram) {
        // Removing both fields returns the record to the shape it had before the upgrade.
        incentiveProgram.tryDeleteProperty(TIME_CONSTRAINT_TYPE_FIELD);
        incentiveProgram.tryDeleteProperty(TIME_CONSTRAINT_PERIOD_FIELD);
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }
}
