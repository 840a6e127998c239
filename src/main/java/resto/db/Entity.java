/*
 * Base class for persistent entities whose identity is a Guid id, mapped to persistence and XML
 * through annotations. It offers reflective creation of a subclass with a given id, a comparator
 * ordering by class simple name then id, and deep cloning under a new id. The final toString()
 * delegates to the overridable toStringOverride() and falls back to the default "Name[id]@hash"
 * form if that override throws.
 */
package resto.db;

import com.google.common.base.Function;
import com.google.common.collect.ComparisonChain;

import java.util.Comparator;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;

import org.hibernate.annotations.Type;

import resto.RestoException;
import resto.db.hibernate.ComparableProperty;
import resto.db.metadata.ClassMetaData;
import resto.utils.log4j.RestoLogger;

@Access(AccessType.FIELD)
@MappedSuperclass
@ObsoleteFields("id")
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Entity {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final int MAX_ID_LENGTH = 64;

    public static final ComparableProperty<Guid> ID = new ComparableProperty<Guid>("id");

    public static final Function<Entity, Guid> FUNCTION_ID = Entity::getId;

    /**
     * Compares class simple names first and ids only between same-named classes, so every Order
     * sorts before every Product whatever their ids.
     */
    public static final Comparator<Entity> ENTITY_CLASS_ID_COMPARATOR = (o1, o2) -> ComparisonChain.start()
        //брать simplename
        .compare(o1.getClass().getSimpleName(), o2.getClass().getSimpleName())
        .compare(o1.getId(), o2.getId()).result();

    @Id
    @Type(type = "resto.db.hibernate.type.GuidType")
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @XmlID
    @XmlElement
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    /**
     * Leaves id null; a caller must assign it afterwards through setId, as create() does.
     */
    protected Entity() {
    }

    /**
     * A null id is rejected with a RestoException rather than stored.
     */
    protected Entity(@org.jetbrains.annotations.NotNull Guid id) {
        if (id != null) {
            this.id = id;
        } else {
            throw RestoException.format("id == null");
        }
    }

    /**
     * Instantiates through the constructor supplied by the class metadata and then assigns the id;
     * any failure is rethrown wrapped, with a message such as "Error while instantiating
     * Order[<id>]".
     */
    public static <T extends Entity> T create(Class<T> cls, Guid id) {
        try {
            T pe = ClassMetaData.getMetaData(cls).getConstructor().newInstance();
            pe.setId(id);
            return pe;
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Error while instantiating %s[%s]", cls.getSimpleName(), id);
        }
    }

    /**
     * The cast is sound because the shared comparator calls only getClass() and getId(), which
     * every subtype has.
     */
    public static <T extends Entity> Comparator<T> getClassIdComparator() {
        return (Comparator<T>) ENTITY_CLASS_ID_COMPARATOR;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    public void setId(@org.jetbrains.annotations.NotNull Guid id) {
        this.id = id;
    }

    public Entity deepClone(Guid newId) {
        Entity o =
            XMLConverter.INSTANCE.deepClone(this, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), false, false);
        // The clone is made by the XML converter with the by-value cached-entity cutoff strategy,
        // and its id field is then replaced directly so the copy never shares the source's
        // identity.
        o.id = newId;
        return o;
    }

    /**
     * Однострочное представление экземпляра класса.  Ежели данный класс имеет собственный формат представления, то
     * метод будет переопределяться наследниками (текущий метод переделывать не надо !)
     */
    protected String toStringOverride() {
        return defaultToString();
    }

    String defaultToString() {
        return defaultToString(this);
    }

    public static String defaultToString(Entity entity) {
        if (entity == null) {
            return String.valueOf((Object) null);
        }

        // For example, an Order with id X gives "Order[X]@12345", where the number is the identity
        // hash, so two instances with the same id can still be told apart.
        return String.format("%s[%s]@%d",
            entity.getClass().getSimpleName(), entity.getId(), System.identityHashCode(entity));
    }

    @Override
    public final String toString() {
        try {
            return toStringOverride();
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; the result keeps the default form and appends the
            // failure message, e.g. "Order[X]@12345 (got 'boom' in toStringOverride())".
            String defToString = defaultToString();

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("toStringOverride() failed for %s", defToString), e);
            }

            return String.format("%s (got '%s' in toStringOverride())", defToString, e.getMessage());
        }
    }
}
