/*
 * Exposes production order blank operations as a remote service named productionOrderBlank. Create
 * and update pass the by-value blank to EntityUtil; delete marks the blank itself. It also builds
 * a lookup from container id to the blank that uses that container.
 */
package resto.chain.production;

import java.util.HashMap;
import java.util.Map;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.RemoteService;

@RemoteService(name = "productionOrderBlank")
public class ProductionOrderBlankService {

    @Op
    public static ProductionOrderBlank createProductionOrderBlank(
           @Arg("productionOrderBlank") 
           final ByValue<ProductionOrderBlank> productionOrderBlank)
    {
        return EntityUtil.saveEntity(productionOrderBlank);
    }

    @Op
    public static void updateProductionOrderBlank(
           @Arg("productionOrderBlank") 
           final ByValue<ProductionOrderBlank> productionOrderBlank)
    {
        EntityUtil.updateEntity(productionOrderBlank);
    }


    @Op
    public static void deleteProductionOrderBlank(
           @Arg("productionOrderBlank") 
           final ProductionOrderBlank productionOrderBlank)
    {
        // Unlike create and update, deletion does not go through EntityUtil; it calls markDeleted
        // on the received blank.
        productionOrderBlank.markDeleted();
    }

    /**
     * Возвращает Map, ключом которой является идентификатор контейнера, а значением
     * бланк, в котором он указан.
     */
    public static Map<Guid, ProductionOrderBlank> buildContainerUsageMap() {
        // Every blank, tab and item is visited, and put overwrites earlier entries. If a container
        // is used in blanks A and then B, it maps to whichever blank is visited last. Items
        // without a container share the null key.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Map<Guid, ProductionOrderBlank> containerUsages = new HashMap<>();
        em.getAll(ProductionOrderBlank.class).forEach(blank -> {
            blank.getBlankTabs().stream().flatMap(t -> t.getBlankItems().stream()).forEach(item -> {
                containerUsages.put(item.getContainerId(), blank);
            });
        });

        return containerUsages;
    }

}
