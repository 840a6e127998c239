/*
 * Model change adapter that, when downgrading a PaymentStrategy value, adds an advance property
 * taken from the referenced employee's User record. Values that already have an advance are left
 * alone. getDowngradeableClasses limits it to the PaymentStrategy class name.
 */
package resto.back.employees.compatibility.multiroles;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.front.User;
import resto.replication.conversion.AbstractModelChangeAdapter;

@SuppressWarnings("unused")
public class RestoreAdvanceModelChangeAdapter extends AbstractModelChangeAdapter {

    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of("PaymentStrategy");

    private static final String CHANGE_ID = "RestoreAdvanceModelChangeAdapter";

    private final EntityManager entityManager;

    public RestoreAdvanceModelChangeAdapter(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue xmlAdvance = entity.tryGetProperty("advance");
        if (xmlAdvance != null) {
            // Returning false reports that this value was left unchanged.
            return false;
        }
        Guid employeeId = entity.getProperty("employee").getGuidValue();
        // getStrict is used, so the employee that the value refers to must be loadable by that id.
        User employee = entityManager.getStrict(User.class, employeeId);
        xmlAdvance = entity.createProperty("advance");
        xmlAdvance.setBigDecimalValue(employee.getAdvance());
        // The new property receives the employee's current advance, and true signals that the
        // value was modified.
        return true;
    }

    @Override
    public @NotNull String getChangeId() {
        return CHANGE_ID;
    }

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return APPLICABLE_CLASSES;
    }

}
