/*
 * Persistent row of the binary storage: an optional indexed uri, required bytes, and two embedded
 * audit pairs, each with its own columns. The static Property constants name the mapped field
 * paths, so criteria and projections in the storage service refer to fields in a typed way. The
 * constructor copies the incoming bytes and turns null into an empty array.
 */
package resto.back.storage;

import java.util.Arrays;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.caller.OperationInfo;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;

/**
 * Data Access Object для сущности файлового хранилища на стороне сервера
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "uri"))
@DataClass(convert = false)
public class DataItem extends CachedEntity {

    /**
     * External key. The TableIndex on the class indexes this column but does not make it unique,
     * so several rows may share a uri.
     */
    @DefaultNull
    private String uri;

    /**
     * The property strings must match the field names or embedded paths exactly, or queries built
     * from them fail.
     */
    public static final ComparableProperty<String> URI = new ComparableProperty<>("uri");

    /**
     * Carries both a validation NotNull and a JetBrains NotNull; the bytes are persisted through
     * the custom BinaryType.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.BinaryType")
    @org.jetbrains.annotations.NotNull
    private byte[] data;

    /**
     * Both audit fields embed OperationInfo. The overrides give each embedding its own date and
     * user columns; without them the two would map to the same column names.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "dateCreated")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated")) })
    @DefaultNull
    private OperationInfo createdInfo;

    public static final Property<User> USER_CREATED = new Property<>("createdInfo.user");
    public static final Property<Date> DATE_CREATED = new Property<>("createdInfo.date");

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "dateModified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified")) })
    @DefaultNull
    private OperationInfo modifiedInfo;

    public static final Property<User> USER_MODIFIED = new Property<>("modifiedInfo.user");
    public static final ComparableProperty<Date> DATE_MODIFIED = new ComparableProperty<>("modifiedInfo.date");

    /**
     * Always returns 0.
     */
    public int getItemsCount() {
        return 0;
    }

    /**
     * No-argument constructor for Hibernate.
     */
    protected DataItem() {
    }

    /**
     * After this constructor, data is never null. Because of the copy, later changes to the
     * caller's array do not reach the entity.
     */
    public DataItem(Guid id, String uri, byte[] data) {
        super(id);
        this.uri = uri;

        // Defensive copying
        this.data = (data != null) ? Arrays.copyOf(data, data.length) : new byte[0];
    }

    public String getUri() {
        return uri;
    }

    @org.jetbrains.annotations.NotNull
    public byte[] getData() {
        // Returns the stored array itself, not a copy.
        return data;
    }

    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public void setCreatedInfo(OperationInfo createdInfo) {
        this.createdInfo = createdInfo;
    }

    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(OperationInfo modifiedInfo) {
        this.modifiedInfo = modifiedInfo;
    }
}
