/*
 * Moves the container reference of ProductionOrderItem replicas between two property names:
 * containerGuid in one model and containerId in the other. upgrade copies containerGuid into
 * containerId, and downgrade copies containerId into containerGuid. Each returns whether it wrote
 * anything. The same single class appears in both the downgradeable and upgradeable sets, so the
 * adapter covers ProductionOrderItem in both directions. The source property is copied rather than
 * moved, so it stays on the replica.
 */
package resto.back.documents.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

class ProductionOrderItemContainerGuidFieldAdapter implements ModelChangeAdapter {
    /**
     * Возвращает множество импортируемых/исходных сущностей, которые могут быть адаптированы с помощью этого адаптера.
     *
     * @return множество импортируемых/исходных сущностей
     */
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("ProductionOrderItem");
    }

    /**
     * Возвращает множество экспортируемых/целевых сущностей, к которым могут быть адаптированы
     * импортируемые/исходные сущности.
     *
     * @return множество экспортируемых/целевых сущностей
     */
    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ProductionOrderItem");
    }

    /**
     * Возвращает идентификатор правил преобразования.
     */
    @NotNull
    @Override
    public String getChangeId() {
        // This id ends in Rename, not in the class name, and it is the value the replication side
        // sees.
        return "ProductionOrderItemContainerGuidFieldRename";
    }

    /**
     * Конвертирует XML-представление сущности (реплики) соответствующее типу импортируемых/исходных сущностей
     * в XML-представление экспортируемых/целевых сущностей.
     *
     * @param productionOrderItem сущность для преобразования
     * @return true в случае, если изменения были сделаны
     */
    @Override
    public boolean upgrade(@NotNull XMLValue productionOrderItem) {
        // tryGetProperty can return null, and the null check below handles a replica that has no
        // containerGuid.
        final XMLValue containerIdXml = productionOrderItem.tryGetProperty("containerGuid");
        if (containerIdXml != null) {
            final Guid containerId = containerIdXml.getGuidValue();
            // getOrCreateProperty lets an existing containerId be overwritten with the
            // containerGuid value. For example, a replica holding only containerGuid ends up with
            // both properties carrying the same Guid.
            productionOrderItem.getOrCreateProperty("containerId").setGuidValue(containerId);
            return true;
        }
        // false reports that nothing changed, which is the case only when containerGuid is absent.
        return false;
    }

    /**
     * Конвертирует XML-представление сущности (реплики) соответствующее типу экспортируемых/целевых сущностей
     * в XML-представление импортируемых/исходных сущностей.
     *
     * @param productionOrderItem сущность для преобразования
     * @return true в случае, если изменения были сделаны
     */
    @Override
    public boolean downgrade(@NotNull XMLValue productionOrderItem) {
        final XMLValue containerIdXml = productionOrderItem.tryGetProperty("containerId");
        if (containerIdXml != null) {
            final Guid containerId = containerIdXml.getGuidValue();
            // This mirrors upgrade: an existing containerGuid is overwritten, and containerId
            // stays on the replica.
            productionOrderItem.getOrCreateProperty("containerGuid").setGuidValue(containerId);
            return true;
        }
        // Returned only when the replica has no containerId.
        return false;
    }
}
