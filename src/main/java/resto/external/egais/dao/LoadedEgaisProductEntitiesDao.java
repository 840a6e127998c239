/*
 * Indexes EGAIS product entities by alcohol code and serves lookups through that index. It can
 * also create a missing entity on demand. When an entity lacks V2 product info, it sends an
 * automatic product query to EGAIS and returns null.
 */
package resto.external.egais.dao;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.entities.EgaisQueryParameter;
import resto.external.egais.service.EgaisDocumentsService;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

public class LoadedEgaisProductEntitiesDao {
    private final DefaultIndexedView<EgaisProductEntity, String, Guid, Guid> indexOrgByAlcCode;
    /**
     * The manager is kept only so that getAll can read every product entity, including ones
     * outside the alcCode index.
     */
    private final AbstractMemoryEntityManager em;

    public LoadedEgaisProductEntitiesDao(@NotNull AbstractMemoryEntityManager entityManager) {
        indexOrgByAlcCode = new DefaultIndexedView<>(
                "EgaisProductEntity_alcCode",
                EgaisProductEntity::getAlcCode,
                IndexHashingStrategy.EQUALITY,
                (EgaisProductEntity productEntity) -> true,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                true
        );
        entityManager.addIndexedView(EgaisProductEntity.class, indexOrgByAlcCode);
        em = entityManager;
    }

    /**
     * This method returns the manager's full collection of EgaisProductEntity, without going
     * through the index.
     */
    public Collection<EgaisProductEntity> getAll() {
        return em.getAll(EgaisProductEntity.class);
    }

    @Nullable
    public EgaisProductEntity getByAlcCode(@NotNull String alcCode) {
        return indexOrgByAlcCode.getUniqueElement(alcCode);
    }

    /**
     * When nothing is found, this method creates an entity with a fresh Guid and saves it, so
     * later calls return that same entity through the index.
     */
    @NotNull
    public EgaisProductEntity getOrCreateByAlcCode(@NotNull String alcCode, @NotNull String name) {
        EgaisProductEntity productEntity = getByAlcCode(alcCode);
        if (productEntity == null) {
            productEntity = new EgaisProductEntity(Guid.next(), alcCode, name);
            productEntity.save();
        }
        return productEntity;
    }

    /**
     * An entity is returned only when it carries V2 product info. In every other case, whether the
     * entity is missing or only lacks that info, a BY_CODE query for alcCode is sent under fsRarId
     * and the result is null, so each such call sends another request.
     */
    @Nullable
    public EgaisProductEntity getProductEntityOrRequest(@NotNull String fsRarId, @NotNull String alcCode) {
        EgaisProductEntity productEntity = getByAlcCode(alcCode);
        if (productEntity != null && productEntity.getProductInfoV2() != null) {
            return productEntity;
        }
        EgaisDocumentsService.sendNewQueryProductRequestAutomatic(
                fsRarId,
                EgaisApiVersion.V2,
                Collections.singletonMap(EgaisQueryParameter.BY_CODE.getCode(), alcCode)
        );
        return null;
    }
}
