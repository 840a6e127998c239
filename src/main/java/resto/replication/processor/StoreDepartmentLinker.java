/*
 * Links stores to a department through the base linker, reading the store's department and writing
 * it back.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;

/**
 * Привязывает склады к подразделению.
 */
public class StoreDepartmentLinker extends AbstractDepartmentLinker<Store> {

    public StoreDepartmentLinker() {
        super(Store.class);
    }

    @Override
    protected DepartmentEntity getDepartment(@NotNull Store entity) {
        return entity.getDepartment();
    }

    @Override
    protected void setDepartment(@NotNull Store entity, @NotNull DepartmentEntity department) {
        // The department is stored as the store's corporated parent, not through a department
        // setter.
        entity.setCorporatedParent(department);
    }

}
