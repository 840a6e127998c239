/*
 * Collects a transaction's changed, deleted and revision-bump entities under one revision number,
 * each wrapped in ByValue, and writes or reads them as one XML document. addEntities appends to
 * the three lists, and the getters return immutable unwrapped copies. save writes the document and
 * closes the stream, and load rebuilds an instance using a conversion context built from the
 * entity manager.
 */
package resto.db;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Хранит несохраненные данные -- все, что нужно для сохранения транзакции -- чтобы
 * сохранять их в файл
 */
@DataClass(convert = false)
public class UnsavedData {
    /**
     * Set only by the constructor or by XML loading; there is no setter.
     */
    private int revision;
    private List<ByValue<CachedEntity>> entities;
    private List<ByValue<CachedEntity>> deletedEntities;
    private List<ByValue<CachedEntity>> entitiesToBumpRevision;

    /**
     * Конструктор для XML-десериализации
     */
    protected UnsavedData() {
    }

    /**
     * The lists start empty here, whereas the no-argument constructor leaves them null.
     */
    public UnsavedData(int revision) {
        this.revision = revision;
        entities = new ArrayList<ByValue<CachedEntity>>();
        deletedEntities = new ArrayList<ByValue<CachedEntity>>();
        entitiesToBumpRevision = new ArrayList<ByValue<CachedEntity>>();
    }

    /**
     * Добавить изменения -- сущности, удалённые сущности и сущности, ревизии которых
     * повышаются на единицу.
     *
     * @param newCachedEntities      изменения
     * @param newDeletedEntities     удалённые сущности
     * @param newEntitiesToBumpRevision ревизии которых увеличиваются на единицу
     */
    public void addEntities(Collection<CachedEntity> newCachedEntities,
                            Collection<CachedEntity> newDeletedEntities, Collection<CachedEntity> newEntitiesToBumpRevision) {
        // Entries are appended in iteration order and duplicates are kept; each entity is wrapped
        // in a new ByValue.
        for (CachedEntity entity : newCachedEntities) {
            entities.add(new ByValue<CachedEntity>(entity));
        }

        for (CachedEntity entity : newDeletedEntities) {
            deletedEntities.add(new ByValue<CachedEntity>(entity));
        }

        for (CachedEntity entity : newEntitiesToBumpRevision) {
            entitiesToBumpRevision.add(new ByValue<CachedEntity>(entity));
        }
    }

    public int getRevision() {
        return revision;
    }

    public ImmutableCollection<CachedEntity> getEntities() {
        return unwrap(entities);
    }

    public ImmutableCollection<CachedEntity> getDeletedEntities() {
        return unwrap(deletedEntities);
    }

    public ImmutableCollection<CachedEntity> getEntitiesToBumpRevision() {
        return unwrap(entitiesToBumpRevision);
    }

    /**
     * Copies into a new immutable list, so later addEntities calls do not change a collection that
     * was already returned.
     */
    private static ImmutableList<CachedEntity> unwrap(List<ByValue<CachedEntity>> entities) {
        return ImmutableList.copyOf(Iterators.transform(entities.iterator(), shared -> shared.value()));
    }

    /**
     * Размер (количество сущностей без учёта удалённых)
     *
     * @return количество сущностей
     */
    @SuppressWarnings("unused")
    public int size() {
        // Counts only changed entities; deleted and revision-bump entries are excluded.
        return entities.size();
    }

    public void save(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
        // The writer is closed in finally, so it is closed after save whether writing succeeds or
        // throws.
        try {
            xmlStreamWriter.writeStartDocument("UTF-8", "1.0");
            xmlStreamWriter.writeCharacters(XMLConverter.EOL);

            // The root element is written with the tag "r".
            XMLConverter.INSTANCE.writeWithTag(UnsavedData.class, xmlStreamWriter, this, "r",
                    new InternalEntitiesCache(),
                    EntitiesCutoffStrategies.getByValueCachedEntityPrettyPrint2());
        } finally {
            xmlStreamWriter.close();
        }
    }

    @Nullable
    public static UnsavedData load(XMLStreamReader xmlReader, EntityManager entityManager) {
        // Returns whatever the converter yields, cast to UnsavedData. The entity manager goes into
        // the conversion context used while reading.
        return (UnsavedData) XMLConverter.INSTANCE.deserialize(UnsavedData.class, xmlReader,
                new HashMap(),
                UpdatableConversionContext.newInstance(entityManager),
                EntitiesCutoffStrategies.getByValueCachedEntityStrategy());

    }

    @Override
    public String toString() {
        // The revision-bump list is not included in this output.
        return "UnsavedData{" +
                "entities: " + entities.size() +
                ", deletedEntities: " + deletedEntities.size() +
                ", revision: " + revision +
                "}";
    }
}
