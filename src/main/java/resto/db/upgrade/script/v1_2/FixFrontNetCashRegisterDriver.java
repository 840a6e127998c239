/*
 * After entities load, walks all groups. For each group in fast-food mode whose cash register uses
 * a PrimFRDriver, it replaces the driver with a new CashServerDriver and saves the register.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.OldUpgradeScript;
import resto.devices.CashRegister;
import resto.front.print.CashServerDriver;
import resto.front.print.PrimFRDriver;
import resto.utils.reflect.ReflectionUtil;

public class FixFrontNetCashRegisterDriver extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        for (Group group : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
            CashRegister cr = group.getCashRegister();
            if (group.isFastFoodMode() && cr != null && cr.getDriver() instanceof PrimFRDriver) {
                try {
                    // The driver is set through reflection by the field name "driver". If that
                    // field is renamed in CashRegister, this fails only at run time, in the catch
                    // below.
                    ReflectionUtil.setFieldByReflection(cr, "driver", new CashServerDriver());
                    cr.update();
                } catch (Exception e) {
                    // A failure is logged for that register and the loop goes on with the other
                    // groups.
                    log().error.format(e, "Error change driver for cash register %s", cr.getId());
                }
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "FixFrontNetCashRegisterDriver";
    }
}
