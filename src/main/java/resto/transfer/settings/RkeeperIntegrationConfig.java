/*
 * Settings of the R-Keeper menu and sales import, set in mapping-config.xml: whether the
 * "included in menu" flag is imported, whether product categories are renamed and cooking places
 * reassigned from the menu, and which payment type keys make an order be skipped.
 */
package resto.transfer.settings;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RkeeperIntegrationConfig {

    private boolean importIncludedInMenu;

    private boolean renameProductCategory;

    private boolean reAssignCookingPlace;

    /**
     * Ключи типов оплат: заказ, все оплаты которого имеют такие типы, не загружается.
     */
    @NotNull
    private Set<String> ignoreOrdersWithPaymentKeys = new HashSet<>();

    public boolean isImportIncludedInMenu() {
        return importIncludedInMenu;
    }

    public void setImportIncludedInMenu(boolean importIncludedInMenu) {
        this.importIncludedInMenu = importIncludedInMenu;
    }

    public boolean isRenameProductCategory() {
        return renameProductCategory;
    }

    public void setRenameProductCategory(boolean renameProductCategory) {
        this.renameProductCategory = renameProductCategory;
    }

    public boolean isReAssignCookingPlace() {
        return reAssignCookingPlace;
    }

    public void setReAssignCookingPlace(boolean reAssignCookingPlace) {
        this.reAssignCookingPlace = reAssignCookingPlace;
    }

    @NotNull
    public Set<String> getIgnoreOrdersWithPaymentKeys() {
        return ignoreOrdersWithPaymentKeys;
    }

    public void setIgnoreOrdersWithPaymentKeys(@NotNull Set<String> ignoreOrdersWithPaymentKeys) {
        this.ignoreOrdersWithPaymentKeys = ignoreOrdersWithPaymentKeys;
    }

    @Override
    public String toString() {
        return "RkeeperIntegrationConfig{importIncludedInMenu=" + importIncludedInMenu
                + ", renameProductCategory=" + renameProductCategory
                + ", reAssignCookingPlace=" + reAssignCookingPlace
                + ", ignoreOrdersWithPaymentKeys=" + ignoreOrdersWithPaymentKeys + "}";
    }
}
