/*
 * Writes a cached entity as its id text alone and reads that text back as the entity instance the
 * conversion context supplies for the id, without embedding the entity's fields. write formats the
 * id. read rejects empty text, parses the id and fails when the context returns no instance.
 * deepClone swaps in the context's instance only when the context already holds one for the id,
 * and reference enumeration reports each value as a reference.
 */
package resto.db;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.collect.IdentityHashSet;

public class CachedEntityToIdConverter<TEntity extends CachedEntity> implements FieldConverter<TEntity, Guid> {

    @NotNull
    private Class<TEntity> cls;
    /**
     * The check repeats the generic bound at run time, because raw or unchecked class values can
     * pass the compile-time bound; cls is later the lookup key for the context.
     */
    public CachedEntityToIdConverter(@NotNull Class<TEntity> cls) {
        if (!CachedEntity.class.isAssignableFrom(cls)) {
            throw RestoException.format("Class does not extend PersistedEntity: %s", cls);
        }
        this.cls = cls;
    }

    @Override
    public void write(final XMLStreamWriter sw, Object value, InternalEntitiesCache<Entity> childEntities, EntitiesCutoffStrategy strategy) throws XMLStreamException {
        // value is cast directly, so it must be a CachedEntity instance.
        final Guid id = ((CachedEntity) value).getId();
        sw.writeCharacters(Guid.formatUUID(id));
    }

    @Override
    public Object read(final XMLStreamReader reader, Map<Guid, Entity> childEntities, ConversionContext<TEntity, Guid> conversionContext, EntitiesCutoffStrategy strategy) throws XMLStreamException {
        final String idStr = reader.getElementText();
        // Empty text is rejected before parsing so that the message names the element.
        if (idStr.isEmpty()) {
            throw RestoException.format("Cannot parse value of node <%s> as id: empty string",
                    reader.getLocalName());
        }

        final Guid id;
        // Any parse failure is wrapped with both the element name and the raw text.
        try {
            id = Guid.parseUUID(idStr);
        } catch (Exception e) {
            throw RestoException
                    .wrap(e)
                    .format("Cannot parse value of node <%s> as id: '%s'", reader.getLocalName(), idStr);
        }
        final TEntity entity = conversionContext.getOrCreateCachedEntity(cls, id);
        // A null means the context supplied no entity for this class and id, which fails the whole
        // read.
        if (entity == null) {
            throw RestoException.format("Entity does not exist: %s[%s]",
                    cls,
                    id);
        }
        return entity;
    }

    @Override
    public Object deepClone(Object original, IdentityHashMap<Object, Object> clonedObjects,
                            ConversionContext conversionContext,
                            EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
        final TEntity entity = (TEntity) original;
        final Guid id = entity.getId();
        // A null id, or an id unknown to the context, keeps the original object, so the clone
        // shares that reference instead of copying it.
        if (id != null && conversionContext.containsCachedEntity(cls, id)) {
            return conversionContext.getOrCreateCachedEntity(cls, id);
        }
        return original;
    }

    @Override
    public boolean fixUndefinedEntities(Object value, ConversionContext<TEntity, Guid> conversionContext, IdentityHashSet<Object> valuesBeingFixed, EntitiesCutoffStrategy strategy) {
        // This always reports no change, because an id reference holds no nested values to fix.
        return false;
    }

    @Override
    public void enumerateReferencedEntities(Object object, String path, IdentityHashSet<Object> processedObjects, EntitiesCutoffStrategy cutoffStrategy, XMLConverter.ReferenceVisitor<CachedEntity> referenceVisitor) {
        // This passes true, while CompoundConverter passes false when it visits a cached entity
        // whose own fields it then walks.
        referenceVisitor.visit((CachedEntity) object, true, path);
    }
}
