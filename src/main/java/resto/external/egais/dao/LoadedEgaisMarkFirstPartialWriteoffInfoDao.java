/*
 * Stores one first-partial-writeoff info per key and lets callers read the infos back by document
 * id or by key. Two views are registered on the entity manager at construction: one groups every
 * info by document id, and the other indexes infos by key with the trailing flag set to true.
 * saveIfFirstWriteoff consults the key view before saving. Both getters copy the view contents
 * into a new list.
 */
package resto.external.egais.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.external.egais.marktable.EgaisMarkFirstPartialWriteoffInfo;
import resto.external.egais.marktable.EgaisMarkFirstPartialWriteoffInfoKey;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

/**
 * Keeps the info of the first partial writeoff only: an info is saved
 * only if none is stored for its key yet.
 */
public class LoadedEgaisMarkFirstPartialWriteoffInfoDao {
    /**
     * Groups all infos of one document; several infos may share a document id, hence the trailing
     * false.
     */
    private final DefaultIndexedView<
            EgaisMarkFirstPartialWriteoffInfo,
            Guid, // documentId
            Guid,
            Guid>
                allInfosByDocumentId = new DefaultIndexedView<>(
                        "EgaisMarkFirstPartialWriteoffInfo_documentId_all",
                        EgaisMarkFirstPartialWriteoffInfo::getDocumentId,
                        IndexHashingStrategy.EQUALITY,
                        Predicates.alwaysTrue(),
                        Entity.FUNCTION_ID,
                        Ordering.natural().nullsFirst(),
                        Entity.FUNCTION_ID,
                        Ordering.natural().nullsFirst(), false);

    /**
     * Keyed by the info key; getAllInfosByKey reads this view, and saveIfFirstWriteoff uses it to
     * decide whether a save is needed.
     */
    private final DefaultIndexedView<
            EgaisMarkFirstPartialWriteoffInfo,
            EgaisMarkFirstPartialWriteoffInfoKey,
            Guid,
            Guid>
                infoByKey = new DefaultIndexedView<>(
                        "EgaisMarkFirstPartialWriteoffInfo_infoByKey",
                        EgaisMarkFirstPartialWriteoffInfo::getKey,
                        IndexHashingStrategy.EQUALITY,
                        Predicates.alwaysTrue(),
                        Entity.FUNCTION_ID,
                        Ordering.natural().nullsFirst(),
                        Entity.FUNCTION_ID,
                        Ordering.natural().nullsFirst(), true);

    public LoadedEgaisMarkFirstPartialWriteoffInfoDao(
            AbstractMemoryEntityManager em) {
        em.addIndexedView(EgaisMarkFirstPartialWriteoffInfo.class, allInfosByDocumentId);
        em.addIndexedView(EgaisMarkFirstPartialWriteoffInfo.class, infoByKey);
    }

    public void saveIfFirstWriteoff(@NotNull EgaisMarkFirstPartialWriteoffInfo info) {
        // When an info with the same key is already stored, the new info is dropped without
        // notice, and the caller gets no signal of whether the save happened.
        if (infoByKey.getAll(info.getKey()).isEmpty()) {
            info.save();
        }
    }

    public @NotNull List<EgaisMarkFirstPartialWriteoffInfo> getAllInfosByDocumentId(@NotNull Guid documentId) {
        return new ArrayList<>(allInfosByDocumentId.getAll(documentId));
    }

    @NotNull
    public List<EgaisMarkFirstPartialWriteoffInfo> getAllInfosByKey(@NotNull EgaisMarkFirstPartialWriteoffInfoKey key) {
        return new ArrayList<>(infoByKey.getAll(key));
    }
}
