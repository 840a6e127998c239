/*
 * Checks R-Keeper mapping elements that are about to be imported. validateImport merges the
 * elements already stored for the same transfer type and conception with the new ones into a
 * shared id-keyed map, and it rejects a batch that mixes transfer types or conceptions. Unless the
 * import session config allows key duplication, it then calls validateDuplication. That method
 * groups the merged elements by R-Keeper table and throws when two of them share an external key
 * within one table.
 */
package resto.transfer.rkeeper;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.ProductTreeEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.MappingConst;
import resto.transfer.MappingElement;
import resto.transfer.dao.TransferDao;
import resto.transfer.settings.MappingConfig;
import resto.utils.log4j.RestoLogger;

/**
 * Класс для проверки ключей в маппинге.
 */
public class MappingValidator {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Keyed by element id, so a new element with the id of a stored one replaces it rather than
     * being checked against it. Nothing here clears the map, so reusing one validator for a second
     * import also rechecks the first import's elements.
     */
    private final Map<Guid, MappingElement> mappingElements = Maps.newHashMap();
    private final EntityManager em;

    public MappingValidator() {
        em = RestoServiceLocator.get(EntityManager.class);
    }

    public void validateImport(@NotNull List<ByValue<MappingElement>> newElements, @Nullable DepartmentEntity departmentEntity) {
        if (newElements.isEmpty()) {
            return;
        }

        // The first element alone decides whether validation applies. A batch that starts with
        // another transfer type returns without any check, even if later elements are R-Keeper
        // ones.
        if (!Objects.equal(newElements.get(0).value().getTransferType(), MappingConst.R_KEEPER_TRANSFER_TYPE.getName())) {
            return;
        }

        Conception conception = newElements.get(0).value().getConception();

        Collection<MappingElement> currentMappingElements =
                RestoServiceLocator.get(TransferDao.class).getMappingElements(MappingConst.R_KEEPER_TRANSFER_TYPE.getName(), null, Collections.singleton(conception));
        for (MappingElement mappingElement : currentMappingElements) {
            mappingElements.put(mappingElement.getId(), mappingElement);
        }

        // Every element, including the first, must carry the R-Keeper type and the first element's
        // conception. A single mismatch, such as a second element with another conception, throws
        // and aborts the whole batch.
        for (ByValue<MappingElement> element : newElements) {
            if (Objects.equal(element.value().getTransferType(), MappingConst.R_KEEPER_TRANSFER_TYPE.getName()) &&
                    Objects.equal(element.value().getConception(), conception)) {
                mappingElements.put(element.value().getId(), element.value());
            } else {
                throw DisplayableException.error(RestoServerErrors.MappingValidator_SeveralIntegrations);
            }
        }

        if (!MappingConfig.INSTANCE.getImportSessionConfig().isAllowKeyDuplication()) {
            validateDuplication(departmentEntity);
        }
    }

    /**
     * Builds one map per R-Keeper table name, from external key to element, by walking the merged
     * elements in hash map order.
     */
    private void validateDuplication(@Nullable DepartmentEntity departmentEntity) {
        Map<String, Map<String, MappingElement>> keys = Maps.newHashMap();
        for (MappingElement element : mappingElements.values()) {
            String tableName = MappingConst.getRKeeperTableName(element.getElementType());
            Map<String, MappingElement> map = keys.get(tableName);
            if (map == null) {
                map = Maps.newHashMap();
                keys.put(tableName, map);
            }

            LocalizableNamePersistedEntity nativeEntity = em.get(LocalizableNamePersistedEntity.class, element.getNativeElementId());
            // When a department is given, product tree entities that are not visible to it are
            // skipped, so a key may repeat among elements hidden from that department. Without a
            // department, every element is checked.
            if (departmentEntity != null && nativeEntity instanceof ProductTreeEntity) {
                if (!((ProductTreeEntity) nativeEntity).isVisibleFor(departmentEntity)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("%s, id = %s, type = %s isn't visible", nativeEntity.getName(), nativeEntity.getId(), nativeEntity.getClass()));
                    }
                    continue;
                }
            }

            // put returns the element that already held this key in the table, and any such
            // element makes the import fail, even when both point to the same native entity.
            // Matching native ids only skip the first log line. For example, two elements of one
            // table with external key 12 throw an exception that lists both native entities.
            MappingElement oldKey = map.put(element.getExternalElementId(), element);
            if (oldKey != null) {
                if (!Objects.equal(oldKey.getNativeElementId(), element.getNativeElementId())) {
                    LOG.error.format("Found duplication for %s, %s", element.getExternalElementId(), element.getNativeElementId());
                }
                LOG.error.format("Found key duplication for table: %s, key: %s", tableName, element.getExternalElementId());
                LocalizableNamePersistedEntity oldNativeEntity = em.get(LocalizableNamePersistedEntity.class, oldKey.getNativeElementId());
                throw new DisplayableException(
                        LocalizationUtil.getMessage(RestoServerErrors.MappingValidator_TwoObjectsWithTheKey, tableName, element.getExternalElementId()) +
                                oldNativeEntity + ", " + nativeEntity);
            }
        }
    }
}
