/*
 * Persistent record that an entity was deleted: it stores the deleted entity's type name, its id,
 * an optional department id and a creation timestamp. The convenience constructor derives the type
 * name from a live entity through ClassResolver and delegates to the full constructor. That
 * constructor fills in the timestamp when none is given. Hibernate uses the protected no-argument
 * constructor and writes the fields directly, because access is field-based. The static Property
 * descriptors and the pair function expose the same fields to query and collection code.
 */
package resto.db.deleted;

import com.google.common.base.Function;

import java.time.LocalDateTime;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.ClockHolder;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.TypesUtil;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.metadata.ClassResolver;
import resto.utils.DateUtils;
import resto.utils.Pair;

/**
 * Информация об удаленной сущности.
 */
@Entity
@DataClass
@Access(AccessType.FIELD)
@TableIndexes({
        // Creation time is the clustered index, so rows are physically ordered by when the
        // deletion was recorded; the composite index serves lookups by type, revision and
        // department together.
        @TableIndex(columnNames = "created", clustered = true),
        @TableIndex(columnNames = "deletedEntityId"),
        @TableIndex(columnNames = {"entityType", "revision", "departmentId"})
})
public class DeletedEntity extends CachedEntity {
    // The names passed here must match the field names exactly, since they are used as property
    // paths.
    public static final Property<String> ENTITY_TYPE = new Property<>("entityType");
    public static final Property<Guid> DELETED_ENTITY_ID = new Property<>("deletedEntityId");
    public static final Property<Guid> DEPARTMENT_ID = new Property<>("departmentId");
    public static final ComparableProperty<Date> CREATED = new ComparableProperty<>("created");

    // Yields (departmentId, deletedEntityId), so the first element can be null when no department
    // was recorded.
    public static final Function<DeletedEntity, Pair<Guid, Guid>> DEPARTMENT_ID_DELETED_ID_PAIR_FUNCTION = entity ->
            Pair.create(entity.departmentId, entity.deletedEntityId);

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String entityType;

    /**
     * Идентификатор удаляемого объекта.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    public Guid deletedEntityId;

    /**
     * Идентификатор точки.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    public Guid departmentId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date created;

    @SuppressWarnings({"UnusedDeclaration"})
    @ConstructorWithoutArgs
    protected DeletedEntity() {
        // These fields stay null only until the persistence layer populates them, even though two
        // of them are declared non-null.
        entityType = null;
        deletedEntityId = null;
        departmentId = null;
        created = null;
    }

    public DeletedEntity(CachedEntity entityToDelete, @Nullable Guid departmentId) {
        // A new Guid becomes this record's own id, separate from the deleted entity's id. The type
        // is stored as the resolver's name for the entity's data class, and a null timestamp means
        // the current time.
        this(Guid.next(),
                RestoServiceLocator.get(ClassResolver.class).getName(TypesUtil.getDataClass(entityToDelete)),
                entityToDelete.getId(),
                departmentId,
                null);
    }

    public DeletedEntity(Guid id,
                         @org.jetbrains.annotations.NotNull String entityType,
                         Guid deletedEntityId,
                         @Nullable Guid departmentId,
                         @Nullable Date created) {
        super(id);
        this.deletedEntityId = deletedEntityId;
        this.entityType = entityType;
        this.departmentId = departmentId;
        // The time comes from ClockHolder's clock rather than the system default, so a substituted
        // clock controls it. A supplied Date goes through DateUtils.copyDate instead of being
        // stored as given.
        this.created = created == null ? DateUtils.toDate(LocalDateTime.now(ClockHolder.getClock()))
                : DateUtils.copyDate(created);
    }

    @Override
    public int getItemsCount() {
        // Always reports zero.
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public String getEntityType() {
        return entityType;
    }

    public Guid getDeletedEntityId() {
        return deletedEntityId;
    }

    @Nullable
    public Guid getDepartmentId() {
        return departmentId;
    }

    @org.jetbrains.annotations.NotNull
    public Date getCreated() {
        return created;
    }

    @Override
    protected String toStringOverride() {
        // %tF prints created as a year-month-day date, and %<tT reuses the same argument to print
        // the time of day.
        return String.format("%s {%s[%s] in %s at %tF %<tT}", defaultToString(this), entityType, deletedEntityId, departmentId, created);
    }
}
