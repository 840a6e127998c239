/*
 * Gives each department that lacks a restaurant section a new section with the department's name,
 * after entities are loaded.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Department;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.OldUpgradeScript;

public class AddRestaurantSectionToDepartmentUpgrade extends OldUpgradeScript {
    @NotNull
    @Override
    public String getId() {
        return "AddRestaurantSectionToDepartmentUpgrade";
    }

    @Override
    public void afterLoadEntites() {
        for (Department department : RestoServiceLocator.get(EntityManager.class).getAll(Department.class)) {
            // Departments that already have a section are skipped, so a repeat run adds nothing.
            if (department.getSection() != null)
                continue;
            RestaurantSection section = new RestaurantSection(Guid.next(), department.getName(), null);
            // The new section copies the department's deleted state, so a deleted department never
            // gets a live section.
            if (department.isDeleted()) {
                section.markDeleted();
            }
            department.setSection(section);
            log().info("Added RestaurantSection to department "+department.getName()+" with status: "+(department.isDeleted() ? "deleted" : "not deleted"));
        }
    }
}
