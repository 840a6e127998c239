/*
 * Persists, for one mark identified by a composite key of source RarId, bRegId and the mark
 * itself, the document and document line under which that mark was first partially written off.
 * The public constructor gives every record a freshly generated Guid id, separate from the key,
 * and all state fields are final. A record therefore never changes after it is created. The key's
 * columns are flattened into this entity's table, and an index on documentId supports finding the
 * records that belong to one document.
 */
package resto.external.egais.marktable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;

/**
 * Информация о первом частичном списании отдельной марки
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes(
        @TableIndex(columnNames = {"documentId"})
)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class EgaisMarkFirstPartialWriteoffInfo extends CachedEntity {

    @NotNull
    @Embedded
    @AttributeOverrides({
            // These overrides flatten the embedded key into this table, and the nested mark
            // property egaisMark.mark is stored in a column named egaisMark; the same mapping
            // appears on EgaisMarkState's key.
            @AttributeOverride(name = "sourceRarId", column = @Column(name = "sourceRarId", length = 64)),
            @AttributeOverride(name = "bRegId", column = @Column(name = "bRegId", length = 64)),
            @AttributeOverride(name = "egaisMark.mark", column = @Column(name = "egaisMark")),
    })
    @org.jetbrains.annotations.NotNull
    private final EgaisMarkFirstPartialWriteoffInfoKey key;

    /**
     * Тип документа, по которому были выставлены маркировки.
     */
    @NotNull
    @Column(length = 30)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private final EgaisDocumentTypes documentType;

    /**
     * Идентификатор документа, по которому были выставлены маркировки.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private final Guid documentId;

    /**
     * Идентификатор элемента документа (строки), по которой были выставлены маркировки.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private final Guid documentItemId;


    // The persistence layer uses this constructor, with field access as declared on the class, and
    // all final fields stay null until it fills them.
    @ConstructorWithoutArgs
    public EgaisMarkFirstPartialWriteoffInfo() {
        key = null;
        documentType = null;
        documentId = null;
        documentItemId = null;
    }

    public EgaisMarkFirstPartialWriteoffInfo(
            @org.jetbrains.annotations.NotNull EgaisMarkFirstPartialWriteoffInfoKey key,
            @org.jetbrains.annotations.NotNull EgaisDocumentTypes documentType,
            @org.jetbrains.annotations.NotNull Guid documentId,
            @org.jetbrains.annotations.NotNull Guid documentItemId) {
        // The id comes from Guid.next() rather than from the key, so identity and the mark key are
        // independent values.
        super(Guid.next());
        this.key = key;
        this.documentType = documentType;
        this.documentId = documentId;
        this.documentItemId = documentItemId;
    }

    // Reports zero nested items to CachedEntity; this record holds only scalar fields and the
    // embedded key.
    @Override
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public EgaisMarkFirstPartialWriteoffInfoKey getKey() {
        return key;
    }

    @org.jetbrains.annotations.NotNull
    public EgaisDocumentTypes getDocumentType() {
        return documentType;
    }

    // Non-null for any record built by the public constructor; this is the column covered by the
    // table index.
    public Guid getDocumentId() {
        return documentId;
    }

    public Guid getDocumentItemId() {
        return documentItemId;
    }
}
