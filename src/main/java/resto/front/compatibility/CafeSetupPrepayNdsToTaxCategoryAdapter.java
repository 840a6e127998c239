/*
 * Model-change adapter for CafeSetup that converts between an older prepayNds percentage property
 * and a newer prepayTaxCategory reference. Upgrade turns the percentage into the id of a tax
 * category that ProductHelper finds or creates. Downgrade reads the category back and writes its
 * VAT percent, falling back to zero. Each direction deletes the property it converted from, and
 * both directions always return true.
 */
package resto.front.compatibility;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.TaxCategory;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.ProductHelper;

public class CafeSetupPrepayNdsToTaxCategoryAdapter implements ModelChangeAdapter {

    /**
     * One class name set serves both the upgrade and downgrade lists.
     */
    private final static Set<String> CLASSES = Sets.newHashSet("CafeSetup");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // An entity without prepayNds is left untouched but still reported as upgraded.
        XMLValue prepayNds = entity.tryGetProperty("prepayNds");
        if (prepayNds != null) {
            XMLValue prepayCategory = entity.createProperty("prepayTaxCategory");
            BigDecimal prepayValue = prepayNds.getBigDecimalValue();

            // A null percentage becomes a null reference without any category lookup or creation.
            if (prepayValue == null) {
                prepayCategory.makeNull();
            } else {
                TaxCategory category = ProductHelper.getOrCreateTaxCategory(prepayValue);
                if (category != null) {
                    prepayCategory.setGuidValue(category.getId());
                } else {
                    prepayCategory.makeNull();
                }
            }

            // Deleted only after the new property is filled, because the value is read from it
            // above.
            prepayNds.deleteFromParent();
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue prepayCategory = entity.tryGetProperty("prepayTaxCategory");
        if (prepayCategory != null) {
            // getOrCreateProperty reuses an existing prepayNds if one is present, whereas upgrade
            // always creates its property.
            XMLValue prepayNds = entity.getOrCreateProperty("prepayNds");
            Guid categoryGuid = prepayCategory.getGuidValue();

            // A null reference and a category no longer stored both become 0, so downgrade never
            // leaves prepayNds null. For example, a null prepayNds upgrades to a null reference
            // and then downgrades back as 0.
            if (categoryGuid != null) {
                TaxCategory category = RestoServiceLocator.get(EntityManager.class).get(TaxCategory.class, categoryGuid);
                if (category != null) {
                    prepayNds.setBigDecimalValue(category.getVatPercent());
                } else {
                    prepayNds.setBigDecimalValue(BigDecimal.ZERO);
                }
            } else {
                prepayNds.setBigDecimalValue(BigDecimal.ZERO);
            }

            prepayCategory.deleteFromParent();
        }
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CafeSetupPrepayNdsToTaxCategoryAdapter.class.getSimpleName();
    }
}
