/*
 * Creates or updates the external-code mappings that link product-tree entities to ids of the
 * R-Keeper transfer type. Mappings are loaded once per conception and cached: conception-specific
 * ones in a map, the no-conception set in its own field. When a mapping already exists, a
 * differing external id is rejected if the cafe is in R-Keeper compatibility mode, and otherwise
 * overwritten.
 */
package resto.transfer.csv.nomenclature;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.ProductTreeEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.CafeSetup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.MappingConst;
import resto.transfer.MappingElement;
import resto.transfer.dao.TransferDao;

public class MappingHelper {
    /**
     * Cache of entity-to-mapping indexes per conception, filled on first request and kept for this
     * helper's lifetime.
     */
    private final Map<Conception, Map<ProductTreeEntity, MappingElement>> indexes = Maps.newHashMap();
    // built lazily on first use for mappings without a conception
    private Map<ProductTreeEntity, MappingElement> indexesForNullConception;
    private final EntityManager entityManager;

    public MappingHelper(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    public Map<ProductTreeEntity, MappingElement> indexMappingElements(@Nullable Conception conception) {
        // Every mapping element is read, and only those that MappingConst.isRKeeperKey accepts for
        // the given conception are kept.
        Map<ProductTreeEntity, MappingElement> index = Maps.newHashMap();
        TransferDao transferDao = RestoServiceLocator.get(TransferDao.class);
        for(MappingElement mappingElement : transferDao.getMappingElements()) {
            if(MappingConst.isRKeeperKey(mappingElement, conception)) {
                // Mappings whose native id no longer resolves, or resolves to something other than
                // a ProductTreeEntity, are skipped; if two mappings point to the same entity, the
                // later one wins.
                PersistedEntity persistedEntity = entityManager.get(PersistedEntity.class, mappingElement.getNativeElementId());
                if(persistedEntity != null && persistedEntity instanceof ProductTreeEntity) {
                    index.put((ProductTreeEntity) persistedEntity, mappingElement);
                }
            }
        }
        return index;
    }

    public void createOrUpdateMapping(ProductTreeEntity productTreeEntity, String externalId, @Nullable Conception conception) {
        // The index is built once per conception and then reused, so mappings created by other
        // code after that point are not seen by this helper.
        Map<ProductTreeEntity, MappingElement> index = conception != null ? indexes.get(conception) : indexesForNullConception;
        if(index == null) {
            index = indexMappingElements(conception);
            if(conception == null)
                indexesForNullConception = index;
            else
                indexes.put(conception, index);
        }
        MappingElement mapping = index.get(productTreeEntity);
        if(mapping == null) {
            // A new mapping gets a fresh Guid and the R-Keeper transfer type, with a type name
            // derived from the entity, and is saved at once.
            mapping = new MappingElement(Guid.next(),
                    MappingConst.R_KEEPER_TRANSFER_TYPE.getName(),
                    MappingConst.getTypeName(productTreeEntity, MappingConst.R_KEEPER_TRANSFER_TYPE.getName()),
                    productTreeEntity.getId(), externalId, conception);
            mapping.save();
            index.put(productTreeEntity, mapping);
        }
        else {
            // Objects.equal handles nulls, so a null stored id and a null incoming id count as
            // equal.
            if(!Objects.equal(externalId, mapping.getExternalElementId())) {
                // In R-Keeper compatibility mode an existing external code is never changed; the
                // localized message names the entity, the old code and the new code.
                if(CafeSetup.getCafe().isCompatibilityWithRKeeper())
                    throw new DisplayableException(
                            String.format(LocalizationUtil.getMessage(RestoServerErrors.R_KeeperUpdateExternalCodes),
                                    productTreeEntity,
                                    mapping.getExternalElementId(),
                                    externalId));
                mapping.updating();
                mapping.setExternalElementId(externalId);
                mapping.update();
            }
            // The conception is compared separately, so an existing mapping can be moved to the
            // requested conception even when its external id is unchanged.
            if(!Objects.equal(mapping.getConception(), conception)) {
                mapping.updating();
                mapping.setConception(conception);
                mapping.update();
            }
        }
    }
}
