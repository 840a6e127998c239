/*
 * Keeps an in-memory view of UTM document status records marked present, grouped by the pair of
 * source RarId and document type and ordered by query string. The constructor builds the view and
 * registers it with the entity manager. Both read methods look up the same pair key: one returns
 * the group as it is, and the other regroups it by query into a sorted multimap.
 */
package resto.external.egais.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.util.Collection;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.external.egais.transfer.UtmDocumentStatus;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

/** DAO записей ответа на запрос в УТМ о документе. */
public class LoadedUtmDocumentStatusDao {

    // Индекс по идентификатору справки и типу документа, отсортированный по запросу.
    private DefaultIndexedView<UtmDocumentStatus, Pair<String, UtmDocumentStatus.UtmDocumentType>, String, Guid> indexUtmDocumentStatusBySourceRarIdTypeQuery;

    public LoadedUtmDocumentStatusDao(@NotNull AbstractMemoryEntityManager em) {

        // The key is a javatuples Pair, which compares by its values, so a freshly built Pair with
        // the same RarId and type finds the group. Only records whose presence reports isPresent
        // enter the view. Within a group, records sort by query with nulls first, and ties are
        // broken by id.
        indexUtmDocumentStatusBySourceRarIdTypeQuery
                = new DefaultIndexedView<>("UtmDocumentStatus_sourceRarId_type_query",
                status -> Pair.with(
                        status.getSourceRarId(),
                        status.getType()),
                IndexHashingStrategy.EQUALITY,
                status -> status.getPresence().isPresent(),
                Entity::getId,
                Ordering.natural().nullsFirst(),
                UtmDocumentStatus::getQuery,
                Ordering.natural().nullsFirst(),
                false);

        em.addIndexedView(UtmDocumentStatus.class, indexUtmDocumentStatusBySourceRarIdTypeQuery);
    }

    /**
     * Возвращает записи о документах в УТМ, отмеченные как присутствующие, по справке и типу документа.
     *
     * @param sourceRarId идентификатор формальной справки
     * @param documentType тип документа
     * @return список записей в УТМ
     */
    @NotNull
    public Collection<UtmDocumentStatus> getUtmDocumentStatuses(
            @NotNull String sourceRarId,
            @NotNull UtmDocumentStatus.UtmDocumentType documentType) {

        // Returned without copying; an absent pair gives whatever the view returns for an unknown
        // key.
        final Collection<UtmDocumentStatus> docStatuses = indexUtmDocumentStatusBySourceRarIdTypeQuery.getAll(
                Pair.with(sourceRarId, documentType));

        return docStatuses;
    }

    /**
     * Возвращает коллекцию записей в УТМ о документах в виде
     * Мультимапы - контейнера, хранящего коллекции значений, которые хранятся
     * по ключам-запросам.
     * <p>
     * То есть это обычная мапа, где для каждого ключа возвращается список
     * записей, и ключей может быть несколько.
     *
     * @param sourceRarId идентификатор формальной справки
     * @param documentType тип документа
     * @return список записей в УТМ
     */
    @NotNull
    public Multimap<String, UtmDocumentStatus> getDocumentStatusesMapByQuery(
            @NotNull String sourceRarId,
            @NotNull UtmDocumentStatus.UtmDocumentType documentType) {

        final Collection<UtmDocumentStatus> documentStatuses = indexUtmDocumentStatusBySourceRarIdTypeQuery.getAll(Pair.with(sourceRarId, documentType));
        // TreeMap keys sort queries in natural string order with a null query first, and ArrayList
        // values keep each query's records in the view's order.
        Multimap<String, UtmDocumentStatus> statusesMapByQuery = Multimaps.newListMultimap(Maps.newTreeMap(Ordering.<String>natural().nullsFirst()), Lists::newArrayList);
        // Records with a null query are grouped under the null key. For example, queries "b", "a",
        // "b" give the keys "a" and "b", with two records under "b".
        for (UtmDocumentStatus status : documentStatuses) {
            statusesMapByQuery.put(status.getQuery(), status);
        }

        return statusesMapByQuery;
    }
}
