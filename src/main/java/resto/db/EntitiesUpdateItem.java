/*
 * Carries one entity change in an update stream: id, type name, deleted flag, revision numbers,
 * and the entity as XML text, as an in-memory object, or both. The static factories choose which
 * form is filled, and the private constructor rejects a live item that has neither. getXml
 * serialises an entity and can blank the password hash of User entities. readEntity turns XML back
 * into an entity, using a cached copy from the EntityManager as the base when one exists so that
 * the XML is applied on top of a clone. Type names are resolved back to classes through
 * ClassResolver.
 */
package resto.db;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.persistence.Transient;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.hibernate.metadata.ClassMetadata;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.metadata.ClassResolver;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.Exceptions;
import resto.utils.WithLocalRevision;
import resto.utils.reflect.ReflectionUtil;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

@DataClass
public class EntitiesUpdateItem implements WithLocalRevision {

    /**
     * Cutoff strategy shared by every getXml call; readEntity instead takes its strategy from the
     * caller.
     */
    public static final EntitiesCutoffStrategy CACHED_ENTITY_STRATEGY =
            EntitiesCutoffStrategies.getByValueCachedEntityStrategy();

    private final Guid id;
    private final String type;
    private final boolean deleted;
    private int revision;
    private int revisionPart;

    /**
     * Null for deleted items built by newItem or newDeletedItem, and for raw items that carry only
     * the entity.
     */
    @Nullable
    private String xml;

    /**
     * Holds the entity wrapped by XmlCachedByValue.nullSafeWrap; getEntity unwraps it, and a null
     * entity leaves this null.
     */
    @Nullable
    private XmlCachedByValue<CachedEntity> r;

    @Transient
    private transient boolean xmlUpgraded = false;

    /**
     * Leaves id and type null, deleted false and both revisions zero, and skips the payload check
     * of the main constructor.
     */
    protected EntitiesUpdateItem() {
        id = null;
        type = null;
        deleted = false;
        revision = 0;
    }

    private EntitiesUpdateItem(Guid id, String type, @Nullable String xml, @Nullable CachedEntity entity, boolean deleted, int revision) {
        // A deleted item may have no payload; a live item needs XML, an entity, or both.
        if (!deleted && xml == null && entity == null) {
            throw Exceptions.illegalArgument("XML or entity must be specified for not deleted entity %s[%s]", type, id);
        }

        this.id = id;
        this.type = type;
        this.xml = xml;
        this.r = XmlCachedByValue.nullSafeWrap(entity);
        this.deleted = deleted;
        this.revision = revision;
    }

    /**
     * Keeps the XML even for deleted items, unlike newItem.
     */
    public static EntitiesUpdateItem newItemNotNullXml(Guid id, String type, String xml, boolean deleted, int revision) {
        return new EntitiesUpdateItem(id, type, xml, null, deleted, revision);
    }

    public static EntitiesUpdateItem newItem(Guid id, String type, String xml, boolean deleted, int revision) {
        // XML is dropped when deleted is true, so a deleted item built here always has null xml.
        return new EntitiesUpdateItem(id, type, deleted ? null : xml, null, deleted, revision);
    }

    public static EntitiesUpdateItem newDeletedItem(@NotNull Guid id, String type, int revision) {
        return new EntitiesUpdateItem(id, type, null, null, true, revision);
    }

    public static EntitiesUpdateItem newDeletedItem(DeletedEntityInfo entityInfo) {
        return newDeletedItem(
                entityInfo.getDeletedEntityId(),
                RestoServiceLocator.get(ClassResolver.class).getName(entityInfo.getEntityType()),
                entityInfo.getRevision()
        );
    }

    public static EntitiesUpdateItem newLiveItemWithUserPasswordHash(CachedEntity e) {
        // Serialises with the password hash kept; the type name is taken from the entity's data
        // class through TypesUtil.
        return newLiveItem(e.getId(), EntityRecord.getTypeName(TypesUtil.getDataClass(e)), getXml(e, false), e.getRevision());
    }

    public static EntitiesUpdateItem newLiveItemWithoutUserPasswordHash(CachedEntity e) {
        return newLiveItem(e.getId(), EntityRecord.getTypeName(TypesUtil.getDataClass(e)), getXml(e, true), e.getRevision());
    }

    private static EntitiesUpdateItem newLiveItem(Guid id, String type, @NotNull String xml, int revision) {
        return new EntitiesUpdateItem(id, type, xml, null, false, revision);
    }

    public static EntitiesUpdateItem newRawItem(Guid id, String type, CachedEntity entity, boolean deleted) {
        // The revision is read from the entity, so entity must be non-null even when deleted is
        // true.
        return new EntitiesUpdateItem(id, type, null, entity, deleted, entity.getRevision());
    }

    public static EntitiesUpdateItem newRawItem(Guid id, CachedEntity entity, boolean deleted) {
        String type = EntityRecord.getTypeName(TypesUtil.getDataClass(entity));
        return newRawItem(id, type, entity, deleted);
    }

    public static EntitiesUpdateItem newFullItem(
            @NotNull Guid id,
            @NotNull String type,
            @NotNull String xml,
            @NotNull CachedEntity entity,
            boolean deleted
    ) {
        // Fills both forms; nothing checks that the XML and the entity describe the same state.
        return new EntitiesUpdateItem(id, type, xml, entity, deleted, entity.getRevision());
    }

    public Guid getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public String getXml() {
        return this.xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    @Nullable
    public CachedEntity getEntity() {
        // Returns null for items built with XML only.
        return r == null ? null : r.value();
    }

    public void setEntity(CachedEntity entity) {
        r = XmlCachedByValue.nullSafeWrap(entity);
    }

    public void setXmlUpgraded(boolean xmlUpgraded) {
        this.xmlUpgraded = xmlUpgraded;
    }

    public boolean isXmlUpgraded() {
        return xmlUpgraded;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public void setRevision(int revision) {
        this.revision = revision;
    }

    @Override
    public int getRevisionPart() {
        return revisionPart;
    }

    @Override
    public void setRevisionPart(int revisionPart) {
        this.revisionPart = revisionPart;
    }

    /**
     * Writes e under the root tag "r", using CACHED_ENTITY_STRATEGY and a fresh
     * InternalEntitiesCache on each call. When withoutPasswordHash is set and the type name is
     * "User", a deep clone with its password hash set to an empty string is written instead, and
     * the passed entity is left unchanged.
     */
    public static String getXml(CachedEntity e, boolean withoutPasswordHash) {
        try {
            // удаляем пароль
            if ("User".equals(EntityRecord.getTypeName(TypesUtil.getDataClass(e))) && withoutPasswordHash) {
                // Cloning keeps the caller's entity intact; the reflective call then blanks the
                // hash only on the copy.
                CachedEntity copy = XMLConverter.INSTANCE.deepClone(e, false);
                ReflectionUtil.callMethodByReflection(copy, "setPasswordHash", "");
                e = copy;
            }

            StringWriter w = new StringWriter();
            XMLStreamWriter xmlWriter = XmlOutputStreamFactory.createWriter(w);
            XMLConverter.INSTANCE.<CachedEntity>writeWithTag(
                    CachedEntity.class,
                    xmlWriter,
                    e,
                    "r",
                    new InternalEntitiesCache(),
                    CACHED_ENTITY_STRATEGY
            );

            // Ending the document and closing the writer before reading the StringWriter puts all
            // buffered output into the returned string.
            xmlWriter.writeEndDocument();
            xmlWriter.close();
            return w.toString();
        } catch (XMLStreamException xmlException) {
            // Only XMLStreamException is caught here; it is rethrown unchecked as a
            // RestoException.
            throw RestoException.rethrow(xmlException);
        }
    }

    @Nullable
    public <T extends CachedEntity> T readEntity(
            @NotNull UpdatableConversionContext context,
            @NotNull Class<T> cls,
            @NotNull EntitiesCutoffStrategy strategy
    ) {
        // Deleted items and entity-only items have no XML, so this returns null instead of
        // failing.
        return xml == null ? null : readEntity(id, xml, context, cls, strategy);
    }

    /**
     * Десериализует entity из xml.
     * <p/>
     * Результат не содержится в кеше {@link EntityManager}.
     */
    @SuppressWarnings({"unchecked"})
    public static <T extends CachedEntity> T readEntity(
            @NotNull Guid id,
            @NotNull String xml,
            @NotNull UpdatableConversionContext context,
            @NotNull Class<T> cls,
            @NotNull EntitiesCutoffStrategy cutoffStrategy
    ) {
        // Only classes with Hibernate metadata or assignable to PersistedEntity are looked up in
        // the EntityManager; all others always take the full-deserialisation branch.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ClassMetadata clsMeta = RestoServiceLocator.get(HibernateConfiguration.class).getClassMetadataSafe(cls);
        T entityFromCache = null;
        if (clsMeta != null || PersistedEntity.class.isAssignableFrom(cls)) {
            // в кеше ищем только классы, замапленные в Hibernate или сохраняемые
            entityFromCache = em.get(cls, id);
        }
        T entity;
        // Cached branch: the cached entity is deep-cloned and the XML is read onto the clone, so
        // the cached instance is not passed to the deserializer and the result is a separate
        // object.
        if (entityFromCache != null) {
            CompoundConverter<T> compoundConverter = XMLConverter.INSTANCE.<T>getCompoundConverter(cls);
            IdentityHashMap<Object, Object> clonedObjs = new IdentityHashMap<Object, Object>();
            entity = compoundConverter.deepClone(
                    entityFromCache,
                    clonedObjs,
                    UpdatableConversionContext.newInstance(em),
                    cutoffStrategy,
                    false,
                    false
            );
            // Every Entity created by the clone is passed to the deserializer, keyed by id.
            HashMap<Guid, Entity> childEntities = new HashMap<>();
            for (Object o : clonedObjs.values()) {
                if (o instanceof Entity childEntity) {
                    childEntities.put(childEntity.getId(), childEntity);
                }
            }
            // Only this step is timed and reported to ServiceMethodCallStatistic; the other branch
            // is not timed.
            long timeStart = System.nanoTime();
            XMLStreamReader reader = XmlInputStreamFactory.createReader(xml);
            try {
                // The converter reads the children of the element the reader stands on.
                XMLConverter.toStartElement(reader);
            } catch (XMLStreamException e) {
                throw RestoException.wrap(e).format("Cannot read %s[%s]", cls.getSimpleName(), id);
            }
            compoundConverter.deserialize(reader, entity, childEntities, context, cutoffStrategy);
            long timeFinish = System.nanoTime();
            ServiceMethodCallStatistic.logDeserializationTime(timeFinish - timeStart);
        } else {
            // в кеше сущности нет - десериализуем её целиком из xml
            InputSource inputSource = new InputSource(new StringReader(xml));
            // Starts from an empty map, unlike the cached branch, which supplies the cloned child
            // entities.
            Object deserialized = XMLConverter.INSTANCE.<T>deserialize(cls, inputSource, new HashMap(), context, cutoffStrategy);
            // cls.cast throws ClassCastException if the XML yields an object of another type.
            entity = cls.cast(deserialized);
        }
        return entity;
    }

    @NotNull
    public Class<? extends CachedEntity> getEntityClass() {
        // Strict lookup; asSubclass throws if the resolved class is not a CachedEntity.
        Class<?> itemType = RestoServiceLocator.get(ClassResolver.class).forName(getType());
        return itemType.asSubclass(CachedEntity.class);
    }

    @Nullable
    public Class<? extends CachedEntity> tryGetEntityClass() {
        // The non-strict lookup gives null for an unknown type name, and this method passes that
        // null on instead of failing.
        Class<?> itemType = RestoServiceLocator.get(ClassResolver.class).forNameNonStrict(getType());
        return itemType != null ? itemType.asSubclass(CachedEntity.class) : null;
    }

    /**
     * index1 appears only in the header; deleted items print no XML.
     */
    public String formatFull(int index1) {
        return deleted
                ? String.format("%s: deleted", formatHeader(index1))
                : String.format("%s: %s", formatHeader(index1), xml);
    }

    public String formatHeader(int index1) {
        // The header shows the XML's hashCode as eight hex digits, so items with equal XML can be
        // matched; for example, hash 255 prints h=000000ff. Items without XML leave it out.
        return xml == null
                ? String.format("%s@%s,i=%d", type, id, index1)
                : String.format("%s@%s,h=%08x,i=%d", type, id, xml.hashCode(), index1);
    }

    @Override
    public String toString() {
        // Same layout as formatFull, without the index or hash.
        return deleted
                ? String.format("%s@%s: deleted", type, id)
                : String.format("%s@%s: %s", type, id, xml);
    }
}
