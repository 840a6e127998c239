/*
 * Upgrades and downgrades OuterEconomicActivityNomenclatureCode XML entities around two boolean
 * properties. Upgrade takes the EntityManager from the service locator and reads the entity
 * already stored under the same id. It copies that entity's values into whichever of the two
 * properties the incoming XML lacks. Downgrade strips both properties. Each direction returns true
 * only when it actually changed the XML, so a repeated call finds nothing to do and returns false.
 */
package resto.front.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * При апгрейде заполняет отсутствующие поля "permissiveMode" и "byInstanceAccounting" класса OuterEconomicActivityNomenclatureCode
 * значениями из уже существующей сущности, при даунгрейде удаляет их.
 */
public class OuterEconomicActivityNomenclatureCodeAddByInstanceAccountingAndPermissiveModeModelChangeAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("OuterEconomicActivityNomenclatureCode");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("OuterEconomicActivityNomenclatureCode");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // The stored entity is the only source of values; an id with no stored entity leaves the
        // XML untouched and returns false.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        OuterEconomicActivityNomenclatureCode outerEconomicActivityNomenclatureCode = em.get(OuterEconomicActivityNomenclatureCode.class, entity.getId());
        if (outerEconomicActivityNomenclatureCode != null) {
            boolean isChanged = false;
            // Properties already present are never overwritten. For example, XML that has
            // permissiveMode but lacks byInstanceAccounting gains only the latter, and the result
            // is still true.
            if (!entity.hasProperty("permissiveMode")) {
                entity.createProperty("permissiveMode").setBooleanValue(outerEconomicActivityNomenclatureCode.isPermissiveMode());
                isChanged = true;
            }
            if (!entity.hasProperty("byInstanceAccounting")) {
                entity.createProperty("byInstanceAccounting").setBooleanValue(outerEconomicActivityNomenclatureCode.isByInstanceAccounting());
                isChanged = true;
            }
            return isChanged;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Each property is checked before deletion, so XML that has neither comes back unchanged
        // and the result is false.
        boolean isChanged = false;
        if (entity.hasProperty("permissiveMode")) {
            entity.deleteProperty("permissiveMode");
            isChanged = true;
        }
        if (entity.hasProperty("byInstanceAccounting")) {
            entity.deleteProperty("byInstanceAccounting");
            isChanged = true;
        }
        return isChanged;
    }

    @NotNull
    @Override
    public String getChangeId() {
        // The id is shorter than the class name; editing this string changes the id this adapter
        // reports.
        return "OuterEconomicActivityNomenclatureCodeModelChangeAdapter";
    }
}
