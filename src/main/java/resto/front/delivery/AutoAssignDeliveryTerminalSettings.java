/*
 * The single stored setting of the automatic assignment of external delivery orders to delivery
 * terminals: whether such orders are assigned automatically, and what happens to an order that
 * fails the assignment checks.
 */
package resto.front.delivery;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class AutoAssignDeliveryTerminalSettings extends PersistedEntity {

    /**
     * Derived from a fixed name, so every instance gets this same id and the settings are one
     * record.
     */
    private static final Guid AUTO_ASSIGN_SETTINGS_ID = Guid.named("AutoAssignDeliveryTerminalSettings");

    @Updatable
    @DefaultBool(false)
    private boolean autoAssignExternalDeliveries;

    @Updatable
    @NotNull
    private ActionOnValidationRejection actionOnValidationRejection = ActionOnValidationRejection.CREATE_PROBLEM;

    @ConstructorWithoutArgs(publicInSharp = true)
    public AutoAssignDeliveryTerminalSettings() {
        super(AUTO_ASSIGN_SETTINGS_ID);
    }

    public boolean isAutoAssignExternalDeliveries() {
        return autoAssignExternalDeliveries;
    }

    public void setAutoAssignExternalDeliveries(boolean autoAssignExternalDeliveries) {
        // Each setter brackets the assignment with updating() before it and update() after it; new
        // setters should keep this order.
        updating();
        this.autoAssignExternalDeliveries = autoAssignExternalDeliveries;
        update();
    }

    @NotNull
    public ActionOnValidationRejection getActionOnValidationRejection() {
        return actionOnValidationRejection;
    }

    public void setActionOnValidationRejection(@NotNull ActionOnValidationRejection actionOnValidationRejection) {
        // Same updating()/assign/update() order as the other setter.
        updating();
        this.actionOnValidationRejection = actionOnValidationRejection;
        update();
    }
}
