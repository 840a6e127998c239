/*
 * Upgrades Group, OrderPaymentEvent, PayInOutEvent and PointOfSale records by removing a
 * cashRegister reference when that cash register cannot be loaded through the EntityManager.
 * upgrade dispatches on the record's concrete class name to one generic helper. Downgrading
 * declares no classes and always returns false.
 */
package resto.devices.compatibility;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.PayInOutEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.devices.CashRegister;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.log4j.RestoLogger;

public class CashRegisterRemoveFromOPEAndGroupAdapter implements ModelChangeAdapter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String GROUP_CLASS_NAME = "Group";
    private static final String OPE_CLASS_NAME = "OrderPaymentEvent";
    private static final String PIOE_CLASS_NAME = "PayInOutEvent";
    private static final String POS_CLASS_NAME = "PointOfSale";
    private static final String CASH_REGISTER_FIELD_NAME = "cashRegister";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        // The empty downgrade set, together with downgrade returning false, makes this a one-way
        // change.
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        // A new set is built on every call. Its names must match the switch cases in upgrade for a
        // record to be handled.
        return Sets.newHashSet(GROUP_CLASS_NAME, OPE_CLASS_NAME, PIOE_CLASS_NAME, POS_CLASS_NAME);
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        String concreteClassName = entity.getConcreteClassName();
        // The class literal passed along only feeds the debug message; the record itself is always
        // edited through XMLValue.
        switch (concreteClassName) {
            case GROUP_CLASS_NAME:
                return upgradeClass(Group.class, entity);
            case OPE_CLASS_NAME:
                return upgradeClass(OrderPaymentEvent.class, entity);
            case PIOE_CLASS_NAME:
                return upgradeClass(PayInOutEvent.class, entity);
            case POS_CLASS_NAME:
                return upgradeClass(PointOfSale.class, entity);
            // Any other concrete class name falls through and is reported as unchanged.
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "CashRegisterRemoveFromOPEAndGroupAdapter";
    }

    // Drops a cash register reference that points to a cash register missing from the database.
    private <T extends CachedEntity> boolean upgradeClass(@NotNull Class<T> cls, @NotNull XMLValue entity) {
        Guid id = entity.getId();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        XMLValue cashRegisterProperty = entity.tryGetProperty(CASH_REGISTER_FIELD_NAME);
        // A property that is absent, null or has no GUID is left in place, and the method returns
        // false.
        if (cashRegisterProperty != null && !cashRegisterProperty.isNull() && cashRegisterProperty.getGuidValue() != null) {
            // A null result from the EntityManager is what marks the reference as dangling.
            CashRegister cashRegister = em.get(CashRegister.class, cashRegisterProperty.getGuidValue());
            if (cashRegister == null) {
                if (LOG.isDebugEnabled()) {
                    // The class simple name and record id go into the message only when debug
                    // logging is on, so the formatting is skipped otherwise.
                    LOG.debug(String.format("Can not set " + CASH_REGISTER_FIELD_NAME + " to %s[id=%s].", cls.getSimpleName(), id));
                }
                // The property is removed from its parent record, not merely set to null.
                cashRegisterProperty.deleteFromParent();
                return true;
            }
        }
        return false;
    }
}
