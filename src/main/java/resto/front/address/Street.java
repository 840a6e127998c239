/*
 * Persistent, cached street record that belongs to a City, with a name, a soft-delete flag, an
 * optional external id and the revision fields used for replication. StreetDao reads and writes it
 * through Hibernate criteria built from the static Property constants, and keeps revisionPart
 * current through a listener and its own save methods. A street gets a fresh Guid, or it can take
 * a given id and deleted flag.
 */
package resto.front.address;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DependsOn;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.replication.WithGlobalRevision;
import resto.utils.WithLocalRevision;

@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@DataClass
@DependsOn(City.class)
@TableIndexes(@TableIndex(columnNames = "externalId"))
@FrontSourceEntity
public class Street extends CachedEntity implements WithLocalRevision, WithGlobalRevision {
    /**
     * Typed property handles that name the mapped fields, so criteria such as StreetDao's can
     * compare them; each string must match its field name. REVISION_PROPERTY, used alongside
     * REVISION_PART_PROPERTY, is reached through Street but not declared here.
     */
    public static final Property<City> CITY = new Property<City>("city");
    public static final Property<String> EXTERNAL_ID = new Property<String>("externalId");
    public static final ComparableProperty<Boolean> DELETED = new ComparableProperty<Boolean>("deleted");
    public static final ComparableProperty<String> NAME = new ComparableProperty<String>("name");
    public static final ComparableProperty<Integer> REVISION_PART_PROPERTY = new ComparableProperty<Integer>("revisionPart");

    /**
     * Required: this NotNull constraint is what Validator.validate checks before StreetDao saves a
     * street.
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    /**
     * Soft-delete flag; deleted streets stay in the table, and
     * StreetDao.getNotDeletedStreetsByCity filters them out in its query.
     */
    @Column
    @DefaultBool(false)
    private boolean deleted;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected City city;

    @Column
    @DefaultNull
    @Nullable
    private String externalId;

    /**
     * Second half of the local revision. StreetDao orders and pages streets by revision first and
     * then by this part, and refreshes it on create, update, save and merge.
     */
    @DefaultNumber(0)
    private int revisionPart;

    @DefaultNumber(0)
    private long timestamp;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid timestampId;

    /**
     * Only for the persistence layer, which fills the fields afterwards; until then name is null.
     */
    @ConstructorWithoutArgs
    protected Street() {
    }

    /**
     * Assigns a newly generated Guid, so each call creates a distinct identity; deleted starts
     * false and externalId null.
     */
    public Street(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull City city) {
        super(Guid.next());
        this.name = name;
        this.city = city;
    }

    public Street(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull City city,
            @Nullable String externalId) {
        this(name, city);
        this.externalId = externalId;
    }

    /**
     * Keeps the caller's id instead of generating one and sets deleted directly; externalId stays
     * null.
     */
    public Street(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name,
            @org.jetbrains.annotations.NotNull City city, boolean deleted) {
        super(id);
        this.name = name;
        this.city = city;
        this.deleted = deleted;
    }

    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * May return null even though every public constructor requires a city, because setCity
     * accepts null.
     */
    @Nullable
    public City getCity() {
        return city;
    }

    public void setCity(@Nullable City city) {
        this.city = city;
    }

    @Nullable
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(@Nullable String externalId) {
        this.externalId = externalId;
    }

    public int getRevisionPart() {
        return revisionPart;
    }

    public void setRevisionPart(int revisionPart) {
        this.revisionPart = revisionPart;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Nullable
    @Override
    public Guid getTimestampId() {
        return timestampId;
    }

    @Override
    public void setTimestampId(@Nullable Guid timestampId) {
        this.timestampId = timestampId;
    }

    @Override
    protected String toStringOverride() {
        // Appends the quoted name and the externalId to the base text. For name Main with no
        // externalId the result is the base text followed by 'Main' (kladrId = null), since
        // String.format prints null as null.
        return String.format("%s '%s' (kladrId = %s)", super.toStringOverride(), name, externalId);
    }
}
