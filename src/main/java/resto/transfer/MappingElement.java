/*
 * Stores one persistent, cached link between a native entity id and its key in an external system.
 * Each link is qualified by a transfer type, an external element type and an optional conception.
 * The table index on element type, transfer type and external id supports lookups starting from
 * the external key. The static Property constants name the mapped fields so that queries, such as
 * the TransferDao lookup in MappingExportContext, can refer to them.
 */
package resto.transfer;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.config.Conception;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;

@Entity
@Access(AccessType.FIELD)
@TableIndexes({@TableIndex(columnNames = {"elementType", "transferType", "externalElementId"})})
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class MappingElement extends CachedEntity {
    // No-argument constructor for the persistence layer, which needs one to instantiate entities
    // it loads.
    protected MappingElement() {
    }

    // Leaves conception null; MappingExportContext loads null-conception mappings as the general
    // ones shared by every conception.
    public MappingElement(Guid id, String transferType, String elementType, Guid nativeElementId, String externalElementId) {
        super(id);
        this.transferType = transferType;
        this.elementType = elementType;
        this.nativeElementId = nativeElementId;
        this.externalElementId = externalElementId;
    }

    public MappingElement(Guid id, String transferType, String elementType, Guid nativeElementId, String externalElementId,
                          Conception conception) {
        super(id);
        this.transferType = transferType;
        this.elementType = elementType;
        this.nativeElementId = nativeElementId;
        this.externalElementId = externalElementId;
        this.conception = conception;
    }
    // Always reports zero nested items, whatever the field values are.
    @Override
    public int getItemsCount() {
        return 0;
    }

    @NotNull
    @Column(length = 255)
    private String transferType;
    // The string must match the field name above, because with field access the persisted property
    // is named after the field.
    public static final Property<String> TRANSFER_TYPE = new Property<>("transferType");
    @NotNull
    @Column(length = 255)
    private String elementType;
    public static final Property<String> ELEMENT_TYPE = new Property<>("elementType");
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid nativeElementId;
    public static final Property<Guid> NATIVE_ELEMENT_ID = new Property<>("nativeElementId");
    @NotNull
    @Column(length = 255)
    private String externalElementId;
    public static final Property<String> EXTERNAL_ELEMENT_ID = new Property<>("externalElementId");
    // Null marks a mapping that is not tied to a conception; see loadMappingElementForConception.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;
    public static final Property<Conception> CONCEPTION = new Property<>("conception");


    @org.jetbrains.annotations.NotNull
    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(@org.jetbrains.annotations.NotNull String transferType) {
        this.transferType = transferType;
    }

    @org.jetbrains.annotations.NotNull
    public String getExternalElementId() {
        return externalElementId;
    }

    public void setExternalElementId(@org.jetbrains.annotations.NotNull String externalElementId) {
        this.externalElementId = externalElementId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getNativeElementId() {
        return nativeElementId;
    }

    public void setNativeElementId(@org.jetbrains.annotations.NotNull Guid nativeElementId) {
        this.nativeElementId = nativeElementId;
    }

    @org.jetbrains.annotations.NotNull
    public String getElementType() {
        return elementType;
    }

    public void setElementType(@org.jetbrains.annotations.NotNull String elementType) {
        this.elementType = elementType;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }

    @Override
    protected String toStringOverride() {
        // Includes id, external key, element type and native id; transfer type and conception are
        // left out.
        return "id=" + getId() + ", key=" + this.externalElementId + ", type=" + this.elementType + ", nativeId=" + this.nativeElementId;
    }
}
