/*
 * Adjusts a service fee's map from discount types to service products depending on direction. On
 * export from the chain, entries the target department cannot see are removed, and a fee left with
 * no entries is sent as deleted. On import on the RMS, any other stored service fee already linked
 * to one of this fee's products or discount types is deleted with a warning. Every other path
 * returns REPLICATE.
 */
package resto.replication.processor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.dao.LoadedProductsDao;
import resto.core.RestoServiceLocator;
import resto.front.ServiceFee;
import resto.front.order.discount.DiscountType;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

public class ServiceFeeProcessor extends AbstractDataProcessor<ServiceFee> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public ServiceFeeProcessor() {
        super(ServiceFee.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ServiceFee entity, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            Map<DiscountType, Product> serviceByDiscountType = entity.getServiceByDiscountType();
            // Entries are removed from the map returned by getServiceByDiscountType, and the
            // emptiness check below reads that same map.
            serviceByDiscountType.entrySet().removeIf(next -> {
                                                          DiscountType discountType = next.getKey();
                                                          // A discount type with null departments counts as
                                                          // visible everywhere; otherwise the target
                                                          // department for criteria must be in its set. A
                                                          // product with no parent is likewise visible;
                                                          // otherwise its parent must be visible for that
                                                          // department.
                                                          boolean isNotVisibleDiscountType =
                                                                  discountType.getDepartments() != null && !discountType.getDepartments().contains(
                                                                          replicationContext.getTargetDepartmentForCriteria());
                                                          Product product = next.getValue();
                                                          boolean isNotVisibleProduct = product.getParent() != null && !product.getParent().isVisibleFor(
                                                                  replicationContext.getTargetDepartmentForCriteria());
                                                          // Example: take two entries where one discount type
                                                          // lists only department A and the target is B, so
                                                          // that entry goes. If the other product's parent is
                                                          // also hidden from B, the map empties and
                                                          // REPLICATE_AS_DELETED follows.
                                                          return isNotVisibleDiscountType || isNotVisibleProduct;
                                                      }
            );
            if (serviceByDiscountType.isEmpty()) {
                return EntityReplicationAction.REPLICATE_AS_DELETED;
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isImportingOnRms(replicationContext)) {
            LoadedProductsDao productsDao = RestoServiceLocator.get(LoadedProductsDao.class);
            for (Product service : entity.getServiceByDiscountType().values()) {
                ServiceFee serviceFee = productsDao.getServiceFee(service);
                // The id check stops the incoming fee from deleting itself when it is already
                // stored.
                if (serviceFee != null && !serviceFee.getId().equals(entity.getId())) {
                    serviceFee.delete();
                    LOG.warn.format("Service fee %s removed by %s due to overall product %s.", serviceFee.getId(), entity.getId(), service.getId());
                }
            }
            // Discount types are checked after products, and each lookup is independent, so a
            // conflicting fee matched by both is found twice.
            for (DiscountType discountType : entity.getServiceByDiscountType().keySet()) {
                ServiceFee serviceFee = productsDao.getServiceFee(discountType);
                if (serviceFee != null && !serviceFee.getId().equals(entity.getId())) {
                    serviceFee.delete();
                    LOG.warn.format("Service fee %s removed by %s due to overall discount type %s.", serviceFee.getId(), entity.getId(), discountType.getId());
                }
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
