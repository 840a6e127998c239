/*
 * Maps a persisted entity onto a row of the entity table, holding its type name, an XML text form,
 * revision, last-modifying node and deleted flag. A record is built either from stored column
 * values through the constructor, or from a live entity through createRecord and setEntity. In the
 * second case it copies the entity's metadata, keeps the entity itself, and produces the XML
 * lazily in getXml on first read. deserialize goes the other way: it parses the XML into a fresh
 * entity of the class resolved from the type name. It then forces the record's revision,
 * last-modify node and deleted flag onto that entity and reports each overwrite to the conversion
 * context.
 */
package resto.db;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.Property;
import resto.db.metadata.ClassResolver;
import resto.replication.Replicatable;
import resto.utils.log4j.RestoLogger;
import resto.xml.XmlOutputStreamFactory;

/**
 * Сущность, которая хранится в таблице entity.
 *
 * @see resto.db.PersistedEntity
 */
@DataClass(convert = false)
@javax.persistence.Entity
@TableIndexes({
        // Clustered on type then id, so rows of one entity class are stored together and ordered
        // by id.
        @TableIndex(columnNames = {"type", "id"}, clustered = true),
        @TableIndex(columnNames = {"type", "revision"}),
        @TableIndex(columnNames = "revision"),
        @TableIndex(columnNames = "lastModifyNode"),
        @TableIndex(columnNames = "deleted")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "entity")
@Access(AccessType.FIELD)
public class EntityRecord extends Entity implements Replicatable {


    private static final RestoLogger LOG = RestoLogger.getLogger();

    //CHECKSTYLE:OFF
    public static final int MAX_CLASSNAME_LENGTH = 64;  // Максимальная длина имени типа entity-класса
    // Shared by serialize and deserialize, so written and read XML cut off nested entities by the
    // same strategy.
    private static final EntitiesCutoffStrategy ENTITY_SERIALIZATION_STRATEGY = EntitiesCutoffStrategies.getByValuePersistedEntityStrategy();

    public static final Property<String> TYPE = new Property<>("type");
    public static final Property<String> XML = new Property<>("xml");
    public static final Property<Boolean> DELETED = new Property<>("deleted");



    //Класс сущности в виде строки.
    @NotNull @Column(length = MAX_CLASSNAME_LENGTH)
    @org.jetbrains.annotations.NotNull
    private String type;

    // Представление сущности в виде строки.
    // Если не задано, сериализуется из entity при первом обращении.
    @Column(name = "xml") @Type(type = "text")
    @Access(AccessType.PROPERTY)
    @Nullable
    private String xml;

    // Zero here is read by deserialize as "no revision stored", in which case the revision inside
    // the XML is kept.
    @Type(type = "resto.db.hibernate.type.DefaultZeroIntegerType")
    @DefaultNumber(0)
    private int revision;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    @DefaultNull
    private Guid lastModifyNode;

    private boolean deleted;

    /** Транзиентно хранящаяся сущность. */
    @Transient
    private PersistedEntity entity;

    // No-arg form used by the persistence layer; type stays null until the columns are loaded or
    // setEntity fills it.
    @SuppressWarnings("ConstantConditions")
    @ConstructorWithoutArgs
    protected EntityRecord() {
        type = null;
    }

    // Builds a record from stored column values; lastModifyNode stays null and no entity is
    // attached, so getXml returns the given text unchanged.
    public EntityRecord(Guid id, @org.jetbrains.annotations.NotNull String type,
            @org.jetbrains.annotations.NotNull String xml, int revision, boolean deleted) {
        super(id);
        this.type = type;
        this.xml = xml;
        this.revision = revision;
        this.deleted = deleted;
    }

    @org.jetbrains.annotations.NotNull
    public String getType() {
        String type0 = type;
        return type0;
    }

    public void setType(@org.jetbrains.annotations.NotNull String type) {
        this.type = type;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Nullable
    public String getXml() {
        // Serializes only while no text is cached, then caches it, so later changes to the
        // attached entity are not seen until resetXml or setEntity clears the field. Because the
        // column uses property access, JPA reads it through this getter, which is how a record
        // made by createRecord gets its XML.
        if (xml == null && entity != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Serializing entity " + Entity.defaultToString(entity));
            }
            xml = serialize(entity);
        }
        return xml;
    }

    public void setXml(@org.jetbrains.annotations.NotNull String xml) {
        this.xml = xml;
    }

    // With an entity attached, the next getXml re-serializes it; with none attached, getXml then
    // returns null and deserialize fails.
    public void resetXml() {
        this.xml = null;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    // Unboxing means a null argument throws NullPointerException.
    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    @Nullable
    @Override
    public Guid getLastModifyNode() {
        return lastModifyNode;
    }

    @Override
    public void setLastModifyNode(@Nullable Guid lastModifyNode) {
        this.lastModifyNode = lastModifyNode;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Десериализует сохраненное значение в виде xml и возвращает новую сущность. При каждой
     * десериализации будет возвращен новый объект!
     */
    public PersistedEntity deserialize(UpdatableConversionContext conversionContext) {
        Class<? extends PersistedEntity> entityClass = getEntityClass();
        // May serialize the attached entity first, so deserializing a record made from an entity
        // yields a separate copy through an XML round trip.
        String xml0 = getXml();
        PersistedEntity entity0;
        if (xml0 != null) {
            try {
                // Child entities map is fresh per call, so no objects are shared between two
                // deserialized results.
                entity0 = (PersistedEntity) XMLConverter.INSTANCE.deserialize(entityClass, new InputSource(new StringReader(xml0)), new HashMap<>(), conversionContext, ENTITY_SERIALIZATION_STRATEGY);
            } catch (Exception e) {
                throw RestoException.wrap(e).format("Cannot deserialize entity %s@%s xml:\n%s", entityClass.getName(), getId(), xml);
            }
            if (entity0 == null) {
                throw RestoException.format("Cannot deserialize entity %s@%s: result is null", entityClass.getName(), getId());
            }
        } else {
            throw RestoException.format("Cannot deserialize entity %s@%s: xml is null and entity itself is null", entityClass.getName(), getId());
        }

        int entityRevision = getRevision();
        // Record revision wins unless it is zero; e.g. record 5, XML 3: the entity gets 5 and the
        // replacement 5 over 3 is reported.
        if (entityRevision != 0 && entity0.revision != entityRevision) {
            conversionContext.addFieldValueReplacement("revision", entityRevision, entity0.revision, entity0);
            entity0.revision = entityRevision;
        }
        Guid entityLastModifyNode = getLastModifyNode();
        // Unlike revision, this is synced even when the record's value is null.
        if (!Objects.equals(entity0.lastModifyNode, entityLastModifyNode)) {
            conversionContext.addFieldValueReplacement("lastModifyNode", entityLastModifyNode, entity0.lastModifyNode, entity0);
            entity0.lastModifyNode = getLastModifyNode();
        }

        boolean deleted = isDeleted();
        if (deleted != entity0.deleted) {
            conversionContext.addFieldValueReplacement("deleted", deleted, entity0.deleted, entity0);
            entity0.deleted = deleted;
            // The record's flag wins, and the XML's deletion date is dropped since it no longer
            // matches that flag.
            entity0.deletedDate = null;
        }

        // Checked after the overrides; an XML whose id differs from the record's id is rejected
        // instead of returned.
        if (!getId().equals(entity0.getId())) {
            throw RestoException.format("Invalid entity id was deserialized from xml: %s, expected: %s", entity0.getId(), getId());
        }
        return entity0;
    }

    @Transient
    public Class<? extends PersistedEntity> getEntityClass() {
        return getClassByName(getType());
    }

    public static Class<? extends PersistedEntity> getClassByName(String typeName) {
        // Resolves the stored name through the shared ClassResolver; asSubclass throws
        // ClassCastException if the class is not a PersistedEntity.
        return RestoServiceLocator.get(ClassResolver.class).forName(typeName).asSubclass(PersistedEntity.class);
    }

    // Nothing is serialized here; the XML is produced on the first getXml.
    public static EntityRecord createRecord(PersistedEntity entity) {
        EntityRecord record = new EntityRecord();
        record.setEntity(entity);
        return record;
    }

    @org.jetbrains.annotations.NotNull
    private static String serialize(PersistedEntity entity) {

        // Writes a root element "r" holding the concrete type info and then the fields from the
        // compound converter, with a fresh entities cache per call; XMLStreamException is rethrown
        // as RestoException.
        final StringWriter w = new StringWriter();
        try {
            XMLStreamWriter xmlWriter = XmlOutputStreamFactory.createWriter(w);
            xmlWriter.writeStartElement("r");

            final Class<? extends PersistedEntity> dataClass = TypesUtil.getDataClass(entity);
            XMLConverter.INSTANCE.writeConcreteTypeInfo(xmlWriter, dataClass, entity);

            // записываем сам объект
            CompoundConverter converter = XMLConverter.INSTANCE.getCompoundConverter(dataClass);
            converter.write(xmlWriter, entity, new InternalEntitiesCache<>(), ENTITY_SERIALIZATION_STRATEGY);

            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
            xmlWriter.close();
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
        String str = w.toString();
        return str;
    }

    public void setEntity(PersistedEntity entity) {
        // Type name comes from the data class, the same name getClassByName later resolves back to
        // the class.
        setId(entity.getId());
        setType(getTypeName(TypesUtil.getDataClass(entity)));
        revision = entity.getRevision();
        lastModifyNode = entity.getLastModifyNode();
        deleted = entity.isDeleted();
        // Clearing prevents getXml from returning text cached for a previously attached entity.
        resetXml(); // Нужно сбросить от прежней сущности.
        // Не будем сериализовать сущность сразу - просто сохраним её, xml будет получен при обращении.
        this.entity = entity;
    }

    @Transient
    public PersistedEntity getEntity() {
        return entity;
    }

    public static String getTypeName(Class<?> rootClass) {
        // Inverse of getClassByName, using the same resolver.
        return RestoServiceLocator.get(ClassResolver.class).getName(rootClass);
    }

    @Override
    protected String toStringOverride() {
        // Identity hash separates distinct record instances that share one id and revision.
        return String.format("EntityRecord{%s[%s]@%d,r%d}", type, getId(), System.identityHashCode(this), revision);
    }


}
