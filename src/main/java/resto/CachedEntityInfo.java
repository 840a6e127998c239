/*
 * Names one cached entity by its class name (as the class resolver names it) and id, e.g. to ask another server for entities
 * that are missing here. Equal when class name and id are equal.
 */
package resto;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.metadata.ClassResolver;

@DataClass
public class CachedEntityInfo {
    @NotNull
    private final String className;
    @NotNull
    private final Guid entityId;

    @ConstructorWithoutArgs
    protected CachedEntityInfo() {
        this.className = null;
        this.entityId = null;
    }

    public CachedEntityInfo(@NotNull String className, @NotNull Guid entityId) {
        this.className = className;
        this.entityId = entityId;
    }

    @NotNull
    public static CachedEntityInfo of(@NotNull CachedEntity entity) {
        return new CachedEntityInfo(RestoServiceLocator.get(ClassResolver.class).getName(TypesUtil.getDataClass(entity)), entity.getId());
    }

    @NotNull
    public String getClassName() {
        return className;
    }

    @NotNull
    public Guid getEntityId() {
        return entityId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CachedEntityInfo that = (CachedEntityInfo) o;
        return Objects.equals(className, that.className) && Objects.equals(entityId, that.entityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, entityId);
    }

    @Override
    public String toString() {
        return className + "@" + entityId;
    }
}
