/*
 * Converts fields of the BaseByValue wrapper kinds to and from XML, clones them deeply, repairs
 * them and walks their references. Factory picks one of three subclasses from the field's generic
 * type. Each subclass fixes a cutoff strategy and says which wrapper class to rebuild. Every
 * operation unwraps the value, hands it to the shared XMLConverter with this converter's own
 * strategy in place of the caller's, and rewraps the result where one is returned.
 */
package resto.db;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import resto.utils.Exceptions;
import resto.utils.collect.IdentityHashSet;
import resto.utils.reflect.GenericType;

/**
 * Конвертер полей-оберток {@link BaseByValue}: обрабатывает вложенную сущность
 * со своей стратегией отсечения вместо переданной.
 */
abstract class ByValueConverter<TEntity extends Entity, SId> implements FieldConverter<TEntity, SId> {
    private final XMLConverter<TEntity, SId> xmlConverter;
    /**
     * Set once, in the constructor. It is the declared type of the wrapped value, taken from the
     * field's type argument.
     */
    private Type entityType;
    private EntitiesCutoffStrategy entityStrategy;


    protected ByValueConverter(XMLConverter<TEntity, SId> xmlConverter, Type entityType, EntitiesCutoffStrategy entityStrategy) {
        this.xmlConverter = xmlConverter;
        this.entityType = entityType;
        this.entityStrategy = entityStrategy;
    }

    /**
     * Decides which wrapper class is rebuilt after read and deepClone, so a field keeps its
     * wrapper kind across a round trip.
     */
    protected abstract BaseByValue<TEntity> createByValue(TEntity tEntity);
    
    @Override
    public Object read(XMLStreamReader root, Map<Guid, Entity> childEntities, ConversionContext<TEntity, SId> conversionContext, EntitiesCutoffStrategy strategy) throws XMLStreamException {
        // The caller's childEntities map and strategy are ignored. A fresh map keeps entities
        // nested in the wrapper apart from the outer document's child entities.
        TEntity entity = (TEntity) xmlConverter.deserialize(
                entityType,
                root,
                new HashMap<>(),
                conversionContext,
                entityStrategy
        );
        return createByValue(entity);
    }

    @Override
    public void write(XMLStreamWriter sw, Object value, InternalEntitiesCache<Entity> childEntities, EntitiesCutoffStrategy strategy) throws XMLStreamException {
        BaseByValue<TEntity> container = (BaseByValue<TEntity>) value;
        // A new cache is used, so entities written inside the wrapper are not shared with the
        // outer document's cache.
        xmlConverter.writeInternalXml(entityType, sw, container.value(), new InternalEntitiesCache<>(), entityStrategy);
    }

    @Override
    public Object deepClone(Object original, IdentityHashMap<Object, Object> clonedObjects, ConversionContext conversionContext, EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
        BaseByValue<TEntity> container = (BaseByValue<TEntity>) original;
        // The clonedObjects identity map, unlike the caches above, is shared with the outer clone.
        // An object reached both inside and outside the wrapper therefore still maps to a single
        // copy. The runtime class of the value is used here, not entityType.
        return createByValue(xmlConverter.deepClone(
                container.value(),
                TypesUtil.getDataClass(container.value()),
                clonedObjects,
                conversionContext,
                entityStrategy,
                newGuids,
                onlyResolveReferences
        ));
    }

    @Override
    public boolean fixUndefinedEntities(Object value, ConversionContext<TEntity, SId> conversionContext, IdentityHashSet<Object> valuesBeingFixed, EntitiesCutoffStrategy strategy) {
        BaseByValue<TEntity> container = (BaseByValue<TEntity>) value;
        // A null field reports false without calling the converter.
        return container != null && xmlConverter.fixUndefinedEntities(
                container.value(),
                conversionContext,
                entityStrategy,
                valuesBeingFixed
        );
    }

    @Override
    public void enumerateReferencedEntities(Object object, String path, IdentityHashSet<Object> processedObjects, EntitiesCutoffStrategy cutoffStrategy, XMLConverter.ReferenceVisitor<CachedEntity> resultProcessor) {
        BaseByValue<TEntity> container = (BaseByValue<TEntity>) object;
        // Adds ".ByValue" to the path, so a field at "order.item" reports its nested references
        // under "order.item.ByValue".
        xmlConverter.enumerateReferencedEntities(
                container.value(),
                path + ".ByValue",
                entityStrategy,
                processedObjects,
                resultProcessor
        );
    }

    /**
     * Used for XmlCachedByValue fields, with the persisted-entity strategy.
     */
    private static class PersistedXmlCachedByValueConverter<TEntity extends PersistedEntity, SId> extends ByValueConverter<TEntity, SId> {

        public PersistedXmlCachedByValueConverter(XMLConverter<TEntity, SId> xmlConverter, Type valueType) {
            super(xmlConverter, valueType, EntitiesCutoffStrategies.getByValuePersistedEntityStrategy());
        }

        @Override
        protected BaseByValue<TEntity> createByValue(TEntity tEntity) {
            return new XmlCachedByValue<TEntity>(tEntity);
        }
    }

    /**
     * Used for ByValue fields. It also uses the persisted-entity strategy, even though
     * ByValue.deepCloneAndWrap copies with the cached one.
     */
    private static class PersistedByValueConverter<TEntity extends Entity, SId> extends ByValueConverter<TEntity, SId> {

        public PersistedByValueConverter(XMLConverter<TEntity, SId> xmlConverter, Type valueType) {
            super(xmlConverter, valueType, EntitiesCutoffStrategies.getByValuePersistedEntityStrategy());
        }

        @Override
        protected BaseByValue<TEntity> createByValue(TEntity tEntity) {
            return new ByValue<>(tEntity);
        }
    }

    /**
     * Used for ByValueCachedEntity fields, with the cached-entity strategy.
     */
    private static class CachedByValueConverter<TEntity extends Entity, SId> extends ByValueConverter<TEntity, SId> {

        public CachedByValueConverter(XMLConverter<TEntity, SId> xmlConverter, Type valueType) {
            super(xmlConverter, valueType, EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
        }

        @Override
        protected BaseByValue<TEntity> createByValue(TEntity tEntity) {
            return new ByValueCachedEntity<>(tEntity);
        }
    }

    static class Factory implements FieldConverterFactory {
        @Override
        public <TEntity extends Entity, SId> FieldConverter<TEntity, SId> createConverter(
                XMLConverter<TEntity, SId> xmlConverter,
                Type forType
        ) {
            GenericType helper = GenericType.of(forType);
            Type[] args = helper.getActualTypeArguments();
            // A raw field type with no type arguments falls back to Object as the value type.
            Type valueType = (args != null) && (args.length > 0)
                    ? args[0]
                    : Object.class;
            Class<?> rawType = helper.getRawType();

            // The first matching branch wins, so the order of these checks decides the converter
            // when the raw type is assignable to more than one wrapper class.
            if (XmlCachedByValue.class.isAssignableFrom(rawType)) {
                return new PersistedXmlCachedByValueConverter(xmlConverter, valueType);
            } else if (ByValue.class.isAssignableFrom(rawType)) {
                return new PersistedByValueConverter<>(xmlConverter, valueType);
            } else if (ByValueCachedEntity.class.isAssignableFrom(rawType)) {
                return new CachedByValueConverter<>(xmlConverter, valueType);
            } else {
                throw Exceptions.illegalArgument("Invalid class passed: %s", rawType);
            }
        }
    }
}
