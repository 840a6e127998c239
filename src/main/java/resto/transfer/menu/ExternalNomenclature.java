/*
 * The nomenclature exchanged with an external reference system: product groups and products
 * (menu items) in the exchange format.
 */
package resto.transfer.menu;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public class ExternalNomenclature {

    @NotNull
    private List<ExternalMenuGroup> groups = new ArrayList<>();

    @NotNull
    private List<ExternalMenuItem> menuItems = new ArrayList<>();

    public ExternalNomenclature() {
    }

    @NotNull
    public List<ExternalMenuGroup> getGroups() {
        return groups;
    }

    @NotNull
    public List<ExternalMenuItem> getMenuItems() {
        return menuItems;
    }

    @Override
    public String toString() {
        return "ExternalNomenclature{groups=" + groups.size() + ", menuItems=" + menuItems.size() + "}";
    }
}
