/*
 * Converts the values of one kind (atoms, enums, collections, compound objects, entity references,
 * ...) for the XMLConverter: reads a value from the element the reader stands on (leaving it on the
 * element's end), writes a value into the element being written, deep-clones it, fixes references to
 * undefined cached entities and enumerates referenced entities. The strategy given is the one of the
 * value's own level; nested values use its inner strategy.
 */
package resto.db;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import resto.utils.collect.IdentityHashSet;

public interface FieldConverter<TEntity extends Entity, SId> {

    Object read(XMLStreamReader reader, Map<Guid, Entity> childEntities, ConversionContext<TEntity, SId> conversionContext,
                EntitiesCutoffStrategy strategy) throws XMLStreamException;

    void write(XMLStreamWriter sw, Object value, InternalEntitiesCache<Entity> childEntities,
               EntitiesCutoffStrategy strategy) throws XMLStreamException;

    Object deepClone(Object value, IdentityHashMap<Object, Object> clonedObjects, ConversionContext conversionContext,
                     EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences);

    /**
     * Drops the references to cached entities the context has not initialized; true when something
     * changed.
     */
    boolean fixUndefinedEntities(Object value, ConversionContext<TEntity, SId> conversionContext,
                                 IdentityHashSet<Object> valuesBeingFixed, EntitiesCutoffStrategy strategy);

    void enumerateReferencedEntities(Object value, String path, IdentityHashSet<Object> processedObjects,
                                     EntitiesCutoffStrategy strategy, XMLConverter.ReferenceVisitor<CachedEntity> visitor);
}
