/*
 * Base class for cached entities with at most one department: it turns the single getDepartment()
 * value into the collection that DepartmentableEntity asks for. The entity is mapped through its
 * fields, not its accessors.
 */
package resto.chain.corporation;

import java.util.Collection;
import java.util.Collections;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.Guid;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class SimpleDepartmentableEntity extends CachedEntity implements DepartmentableEntity {
    protected SimpleDepartmentableEntity() {
    }

    protected SimpleDepartmentableEntity(Guid id) {
        super(id);
    }

    /**
     * A null department gives an empty set, otherwise a one-element set; neither can be modified
     * by the caller.
     */
    public @NotNull Collection<? extends DepartmentEntity> getDepartments() {
        DepartmentEntity entity = getDepartment();
        if (entity != null) {
            return Collections.singleton(entity);
        } else {
            return Collections.emptySet();
        }
    }
}
