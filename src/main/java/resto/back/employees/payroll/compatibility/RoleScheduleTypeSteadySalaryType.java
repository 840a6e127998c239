/*
 * Converts the raw XML form of Role entities between two model versions by rewriting the text of
 * the scheduleType property. On upgrade, a BYSESSION value becomes STEADY_SALARY only when the
 * Role stored under the same id, loaded through the injected EntityManager, reports STEADY_SALARY
 * from getScheduleTypeButNotSteadySalary. Downgrade turns every STEADY_SALARY back into BYSESSION
 * without any lookup. Both directions return true only when the text was changed.
 */
package resto.back.employees.payroll.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.payroll.RoleScheduleType;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.front.Role;
import resto.replication.conversion.AbstractModelChangeAdapter;
import resto.utils.Exceptions;

/**
 * Адаптер для сырых XML значений сущности {@link Role}.
 */
class RoleScheduleTypeSteadySalaryType extends AbstractModelChangeAdapter {
    /**
     * One single-element set is returned for both directions, so Role is the only class this
     * adapter declares for upgrade and downgrade.
     */
    private final Set<String> classesToConvert = Collections.singleton("Role");

    private final EntityManager entityManager;

    public RoleScheduleTypeSteadySalaryType(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return classesToConvert;
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return classesToConvert;
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue entity) {
        final XMLValue scheduleTypeValue = entity.tryGetProperty("scheduleType");
        if (scheduleTypeValue != null) {
            final String scheduleType = scheduleTypeValue.getText();
            if (scheduleType.equals(RoleScheduleType.BYSESSION.name())) {
                final Guid id = entity.getId();
                // An XML value without an id cannot be matched to a stored Role, so the upgrade
                // fails with the exception built by Exceptions.illegalState instead of returning
                // false.
                if (id == null) {
                    throw Exceptions.illegalState("% does not have id!", entity);
                }
                final Role attachedRole = entityManager.get(Role.class, id);
                // A missing stored Role, or one whose stored type is not STEADY_SALARY, leaves the
                // text as BYSESSION and the method returns false.
                if (attachedRole != null && attachedRole.getScheduleTypeButNotSteadySalary() == RoleScheduleType.STEADY_SALARY) {
                    scheduleTypeValue.setText(RoleScheduleType.STEADY_SALARY.name());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entity) {
        final XMLValue scheduleTypeValue = entity.tryGetProperty("scheduleType");
        if (scheduleTypeValue != null) {
            final String scheduleType = scheduleTypeValue.getText();
            // Every STEADY_SALARY maps to BYSESSION, so once downgraded, only the stored Role can
            // tell the two apart again on upgrade.
            if (scheduleType.equals(RoleScheduleType.STEADY_SALARY.name())) {
                scheduleTypeValue.setText(RoleScheduleType.BYSESSION.name());
                return true;
            }
        }
        return false;
    }

    @Override
    public @NotNull String getChangeId() {
        return "RoleScheduleTypeSteadySalaryType";
    }
}
