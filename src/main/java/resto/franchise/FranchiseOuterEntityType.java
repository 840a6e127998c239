/*
 * Lists the kinds of entity a franchise can treat as outer. Each constant is paired with its
 * entity class, which callers read through getEntityClass to map a type to the class it
 * represents.
 */
package resto.franchise;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.chain.corporation.CentralOffice;
import resto.chain.corporation.CentralStore;
import resto.chain.corporation.Department;
import resto.chain.corporation.Manufacture;
import resto.db.DataClassEntityField;

@DataClassEntityField
public enum FranchiseOuterEntityType {
    STORE(Store.class),
    DEPARTMENT(Department.class),
    CENTRAL_OFFICE(CentralOffice.class),
    CENTRAL_STORE(CentralStore.class),
    MANUFACTURE(Manufacture.class);

    /**
     * Uses a raw Class, so callers get no compile-time check on the entity type.
     */
    @NotNull
    private final Class entityClass;

    FranchiseOuterEntityType(@NotNull Class entityClass) {
        this.entityClass = entityClass;
    }

    @NotNull
    public Class getEntityClass() {
        return entityClass;
    }
}
