/*
 * Converts a collection-valued field by handing each item to the shared XMLConverter, together
 * with the item type and the strategy's inner level. Reading creates a fresh instance of the
 * configured collection class and adds one deserialized value for each "i" child element. Writing
 * passes the collection's iterator to the XMLConverter. Deep cloning builds an empty collection of
 * the same kind and records it in the identity map before cloning the items. In reference-only
 * mode the original is returned unless some item came back as a different object.
 */
package resto.db;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import resto.RestoException;
import resto.utils.collect.IdentityHashSet;
import resto.xml.XMLStreamUtils;

public class CollectionConverter<TEntity extends Entity, SId> implements FieldConverter<TEntity, SId> {

    private final XMLConverter<TEntity, SId> xmlConverter;
    protected final Type itemType;
    /**
     * Instances are created reflectively through newInstance, so this class needs an accessible
     * no-argument constructor.
     */
    protected final Class<? extends Collection> collectionClass;

    public CollectionConverter(XMLConverter<TEntity, SId> xmlConverter, Type itemType, Class<? extends Collection> collectionClass) {
        this.xmlConverter = xmlConverter;
        this.itemType = itemType;
        this.collectionClass = collectionClass;
    }

    public Object read(XMLStreamReader reader, Map<Guid, Entity> childEntities, ConversionContext<TEntity, SId> conversionContext, EntitiesCutoffStrategy strategy) throws XMLStreamException {
        final Collection objs;
        try {
            // A missing constructor or any instantiation failure is rethrown as a RestoException.
            objs = collectionClass.newInstance();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
        // With no child elements, the empty collection is returned.
        if (XMLStreamUtils.findFirstChild(reader)) {
            do {
                XMLStreamUtils.startElementProcessing(reader);
                // Every child must be named "i", and any other element aborts the read.
                if (!reader.getLocalName().equals("i")) {
                    throw RestoException.format("Items in a collection must be named %s", "i");
                }

                // Items are read with the inner strategy, one level deeper than the collection
                // itself.
                objs.add(xmlConverter.deserialize(itemType, reader, childEntities, conversionContext, strategy.getInnerStrategy()));

            } while (XMLStreamUtils.endElementProcessing(reader));
        }
        return objs;
    }

    public void write(XMLStreamWriter sw, Object value, InternalEntitiesCache<Entity> childEntities, EntitiesCutoffStrategy strategy) throws XMLStreamException {
        xmlConverter.writeCollectionItems(sw, itemType, ((Collection) value).iterator(), childEntities, strategy.getInnerStrategy());
    }

    @Override
    public Object deepClone(Object original, IdentityHashMap<Object, Object> clonedObjects, ConversionContext conversionContext, EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
        final Collection clonedCollection;
        try {
            // Only the exact TreeSet class gets a copy of the original's comparator, so the clone
            // keeps the same ordering. Subclasses and all other classes go through newInstance.
            if (TreeSet.class == collectionClass) {
                final SortedSet<?> originalSet = (SortedSet) original;
                clonedCollection = new TreeSet<>(originalSet.comparator());
            } else {
                clonedCollection = collectionClass.newInstance();
            }
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
        boolean hasChangedItems = doClone(clonedObjects, conversionContext, clonedCollection, (Collection) original, strategy, newGuids, onlyResolveReferences);
        // If onlyResolveReferences is true and every item came back identical, the original is
        // returned and the new collection is discarded. Otherwise the new collection is returned.
        return onlyResolveReferences && !hasChangedItems ? original : clonedCollection;
    }

    @Override
    public boolean fixUndefinedEntities(Object value, ConversionContext<TEntity, SId> conversionContext, IdentityHashSet<Object> valuesBeingFixed, EntitiesCutoffStrategy strategy) {
        // A null value reports no change.
        return value != null && xmlConverter.fixUndefinedEntities(((Iterable) value).iterator(), conversionContext, valuesBeingFixed, strategy);
    }

    @Override
    public void enumerateReferencedEntities(Object object, String path, IdentityHashSet<Object> processedObjects, EntitiesCutoffStrategy cutoffStrategy, XMLConverter.ReferenceVisitor<CachedEntity> referenceVisitor) {
        final Iterator iterator = ((Iterable) object).iterator();
        final EntitiesCutoffStrategy innerStrategy = cutoffStrategy.getInnerStrategy();
        // Items are numbered in iteration order. For path "items", the paths are "items[0]",
        // "items[1]" and so on.
        int i=0;
        while (iterator.hasNext()) {
            Object item = iterator.next();
            xmlConverter.enumerateReferencedEntities(
                    item,
                    path + "[" + i + "]",
                    innerStrategy,
                    processedObjects,
                    referenceVisitor);
            i++;
        }
    }

    protected boolean doClone(IdentityHashMap<Object, Object> clonedObjects, ConversionContext conversionContext, Collection cloned, Collection original, EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
        boolean hasChangedItems = false;
        // The mapping is recorded before any item is cloned, so clonedObjects already maps the
        // original to its copy while the items are processed.
        clonedObjects.put(original, cloned);
        final EntitiesCutoffStrategy innerStrategy = strategy.getInnerStrategy();
        for (Object obj: original) {
            Object clonedObj = xmlConverter.deepClone(obj, itemType, clonedObjects, conversionContext, innerStrategy, newGuids, onlyResolveReferences);
            // The comparison is by identity, not equals: any item replaced by a different object
            // counts as a change.
            hasChangedItems |= obj != clonedObj;
            cloned.add(clonedObj);
        }
        return hasChangedItems;
    }
}
