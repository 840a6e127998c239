/*
 * After entities are loaded, calls update() on every PayInOutType the EntityManager returns, with
 * no field changed, so that each one goes through the entity save path again.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.PayInOutType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.OldUpgradeScript;

/**
 * Принудительное обновление всех типов платежных операций
 */
public class ForcePayInOutTypeReplication extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        for (PayInOutType payInOutType : RestoServiceLocator.get(EntityManager.class).getAll(PayInOutType.class)) {
            payInOutType.update();
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "ForcePayInOutTypeReplication";
    }
}
