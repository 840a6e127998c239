/*
 * Holds an in-memory description of a deletion: the deleted entity's class, its id and a revision
 * number. It is built from a DeletedEntity by resolving the stored type name back into a Class
 * through ClassResolver. Equality and hashing use only the class and the id, so entries that
 * differ only in revision collapse into one in sets and maps.
 */
package resto.db.deleted;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.metadata.ClassResolver;

/**
 * Информация об удаленной сущности.
 */
public class DeletedEntityInfo {

    /**
     * Maps an info object to the id of the entity it describes.
     */
    public static final Function<DeletedEntityInfo, Guid> FUNCTION_DELETED_ENTITY_ID = x -> x.deletedEntityId;
    @NotNull
    private final Class<? extends CachedEntity> entityType;
    @NotNull
    private final Guid deletedEntityId;

    /**
     * Revision is not final and plays no part in equals or hashCode.
     */
    private int revision;

    @SuppressWarnings({"UnusedDeclaration"})
    @ConstructorWithoutArgs
    protected DeletedEntityInfo() {
        entityType = null;
        deletedEntityId = null;
    }

    public DeletedEntityInfo(@NotNull Class<? extends CachedEntity> entityType, @NotNull Guid deletedEntityId, int revision) {
        this.entityType = entityType;
        this.deletedEntityId = deletedEntityId;
        this.revision = revision;
    }

    @NotNull
    public Class<? extends CachedEntity> getEntityType() {
        return entityType;
    }

    @NotNull
    public Guid getDeletedEntityId() {
        return deletedEntityId;
    }

    public int getRevision() {
        return revision;
    }

    public static DeletedEntityInfo fromDeletedEntity(DeletedEntity deletedEntity) {
        // If the resolved class is not a CachedEntity subtype, asSubclass throws
        // ClassCastException.
        Class<?> type = RestoServiceLocator.get(ClassResolver.class).forName(deletedEntity.getEntityType());
        return new DeletedEntityInfo(type.asSubclass(CachedEntity.class), deletedEntity.getDeletedEntityId(), deletedEntity.getRevision());
    }

    public static DeletedEntityInfo fromCachedEntity(CachedEntity cachedEntity) {
        // The temporary DeletedEntity is used only for its name round trip and its revision; its
        // new Guid and timestamp are discarded.
        return DeletedEntityInfo.fromDeletedEntity(new DeletedEntity(cachedEntity, null));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because instanceof is used, a subclass instance can compare equal to a base instance
        // with the same type and id.
        if (!(o instanceof DeletedEntityInfo that)) return false;

        if (!deletedEntityId.equals(that.deletedEntityId)) return false;
        if (!entityType.equals(that.entityType)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, which keeps equal objects hashing
        // alike.
        int result = entityType.hashCode();
        result = 31 * result + deletedEntityId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints the fully qualified class name followed by the id in brackets.
        return String.format("DeletedEntityInfo{%s[%s]}", entityType.getName(), deletedEntityId);
    }

}
