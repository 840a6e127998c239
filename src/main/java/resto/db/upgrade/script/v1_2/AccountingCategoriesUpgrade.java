/*
 * Gives every product that has no accounting category a default one after entities are loaded. If
 * no category exists at all, a system GOODS category is built first. The default is looked up by
 * its predefined GUID and, failing that, taken from the collected set.
 */
package resto.db.upgrade.script.v1_2;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AccountingCategory;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PredefinedGuids;
import resto.db.upgrade.OldUpgradeScript;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

public class AccountingCategoriesUpgrade extends OldUpgradeScript {

    @Override
    public void afterLoadEntites() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        
        Set<AccountingCategory> categories = Sets.newHashSet(em.getAll(AccountingCategory.class));

        if (categories.isEmpty()) {
            log().info("Create default AccountingCategory GOOD");
            // Built with code "1" and a localized name, then marked system. It becomes the only
            // member of the set, so it is the fallback when the GUID lookup below finds nothing.
            final AccountingCategory goodsAccountingCategory =
            		new AccountingCategory(PredefinedGuids.ACCOUNTING_CATEGORY_GOODS.getId(), "1",
                    LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_accounting_category_goods));
            goodsAccountingCategory.setSystem(true);
            categories = Sets.newHashSet(goodsAccountingCategory);
        }

        if (!categories.isEmpty()) {        	
        	AccountingCategory defaultCategory = em.get(AccountingCategory.class, PredefinedGuids.ACCOUNTING_CATEGORY_GOODS.getId()); 
        	if (defaultCategory == null) {
        		// Fallback when the predefined GOODS category is absent. A HashSet has no defined
        		// order, so with several categories any one of them may be chosen.
        		defaultCategory = categories.iterator().next();
        	}
            for (Product product : em.getAll(Product.class)) {
                // Products that already have a category are left alone, so a repeat run changes
                // nothing.
                if (product.getAccountingCategory() == null) {
                    if (log().isInfoEnabled()) {
                        log().info("Set AccountingCategory \"GOOD \" for product " + product.getName());
                    }
                    product.setAccountingCategory(defaultCategory);
                }
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "AccountingCategoriesUpgrade";
    }

}
