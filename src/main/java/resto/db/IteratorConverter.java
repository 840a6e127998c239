/*
 * Converts a field whose value is an Iterator. Reading delegates to a CollectionConverter that
 * builds an ArrayList, then wraps that list in ReadIterator, so the caller gets an iterator backed
 * by the whole list. Writing and reference enumeration walk the iterator item by item through
 * XMLConverter, using the inner cutoff strategy. An iterator can be walked only once, so undefined
 * entities must be fixed before anything iterates a value that was read.
 */
package resto.db;

import com.google.common.base.Preconditions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.Exceptions;
import resto.utils.collect.IdentityHashSet;

class IteratorConverter<TEntity extends Entity, SId> implements FieldConverter<TEntity, SId> {

    private final XMLConverter<TEntity, SId> xmlConverter;
    private final Type itemType;
    private final CollectionConverter<TEntity, SId> listConverter;

    public IteratorConverter(
            XMLConverter<TEntity, SId> xmlConverter,
            Type itemType) {
        this.xmlConverter = xmlConverter;
        this.itemType = itemType;
        //noinspection unchecked
        this.listConverter = new CollectionConverter<TEntity, SId>(xmlConverter, itemType, ArrayList.class);
    }

    @Override
    public Object read(
            XMLStreamReader reader,
            Map<Guid, Entity> childEntities,
            ConversionContext<TEntity, SId> conversionContext,
            EntitiesCutoffStrategy strategy) throws XMLStreamException {
        @SuppressWarnings("unchecked")
        Collection<Object> coll = (Collection<Object>) listConverter.read(reader, childEntities, conversionContext, strategy);
        // No iterator is created yet, which lets fixUndefinedEntities still see the full list.
        return new ReadIterator<Object>(coll);
    }

    @Override
    public void write(
            XMLStreamWriter sw,
            Object value,
            InternalEntitiesCache<Entity> childEntities,
            EntitiesCutoffStrategy strategy) throws XMLStreamException {
        // The value must be an Iterator; its items are written with the inner strategy, one
        // nesting level down.
        xmlConverter.writeCollectionItems(sw, itemType, (Iterator<?>) value, childEntities, strategy.getInnerStrategy());
    }

    @Override
    public Object deepClone(Object original, IdentityHashMap<Object, Object> clonedObjects, ConversionContext conversionContext, EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean fixUndefinedEntities(
            Object value,
            ConversionContext<TEntity, SId> conversionContext,
            IdentityHashSet<Object> valuesBeingFixed,
            EntitiesCutoffStrategy strategy) {
        // Only values produced by read() can be fixed; any other Iterator fails this cast.
        ReadIterator<?> readIterator = (ReadIterator<?>) value;
        if (readIterator.iterator != null) {
            // Мы не можем чинить итераторы, в которые уже лезли, данные могли быть откушены
            throw Exceptions.illegalState("Cannot fix undefined entities: iterator has been used");
        }
        // Works on a fresh iterator over the backing list and leaves the ReadIterator itself
        // unused.
        return xmlConverter.fixUndefinedEntities(readIterator.collection.iterator(), conversionContext, valuesBeingFixed, strategy);
    }

    @Override
    public void enumerateReferencedEntities(
            Object object,
            String path,
            IdentityHashSet<Object> processedObjects,
            EntitiesCutoffStrategy cutoffStrategy,
            XMLConverter.ReferenceVisitor<CachedEntity> referenceVisitor) {
        EntitiesCutoffStrategy innerStrategy = cutoffStrategy.getInnerStrategy();
        int i = 0;
        // Advances the given iterator itself; for a ReadIterator this creates its lazy iterator,
        // and after that fixUndefinedEntities throws.
        for (Iterator<?> child = (Iterator<?>) object; child.hasNext(); ++i) {
            Object o = child.next();
            // Item paths are indexed from zero: with path "items", the children are "items[0]",
            // "items[1]" and so on.
            String newFullName = path + "[" + i + "]";
            xmlConverter.enumerateReferencedEntities(
                    o,
                    newFullName,
                    innerStrategy,
                    processedObjects,
                    referenceVisitor);
        }
    }

    /**
     * Iterator over a read collection whose underlying iterator is created on first use; a null
     * iterator field means no element has been requested yet.
     */
    private class ReadIterator<T> implements Iterator<T> {

        @NotNull
        private final Collection<? extends T> collection;
        @Nullable
        private  Iterator<? extends T> iterator;

        public ReadIterator(@NotNull Collection<? extends T> collection) {
            this.collection = collection;
        }

        private Iterator<? extends T> it() {
            if (iterator == null) {
                iterator = collection.iterator();
            }
            return Preconditions.checkNotNull(iterator);
        }

        @Override
        public boolean hasNext() {
            return it().hasNext();
        }

        @Override
        public T next() {
            return it().next();
        }

        @Override
        public void remove() {
            // Removal goes through the iterator of the backing list, so it changes the list
            // itself.
            it().remove();
        }
    }

}
