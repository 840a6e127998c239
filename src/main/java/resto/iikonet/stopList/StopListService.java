/*
 * Builds the delivery stop list answer from stored stop-list items. The public method runs the
 * work through HibernateSession.exec. The private method loads the external hierarchy and walks
 * every not-deleted item, skipping items whose terminal is deleted or unregistered and items whose
 * product is outside the hierarchy. The remaining items become response entries keyed by the
 * department's CRM id. Missing configuration aborts the whole request with an exception instead of
 * being skipped.
 */
package resto.iikonet.stopList;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.api.ExternalHierarchy;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.delivery.stopList.dao.DeliveryStopListItemDao;
import resto.delivery.terminal.DeliveryTerminal;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.rpc.UsesDB;

public class StopListService {
    @NotNull
    private final DeliveryStopListItemDao stopListItemDao;
    @NotNull
    private final EntityManager entityManager;

    public StopListService(@NotNull DeliveryStopListItemDao stopListItemDao,
                           @NotNull EntityManager entityManager) {
        this.stopListItemDao = stopListItemDao;
        this.entityManager = entityManager;
    }

    @UsesDB(requiresSync = false, write = false)
    @NotNull
    public DeliveryStopListResponse getDeliveryStopList() {
        return HibernateSession.exec(this::getDeliveryStopListInternal);
    }


    private DeliveryStopListResponse getDeliveryStopListInternal() {
        final ExternalHierarchy externalHierarchy = entityManager
                .get(ExternalHierarchy.class, ExternalHierarchy.EXTERNAL_HIERARCHY_ID);
        // Without the external hierarchy there is no product set to filter by, so the request
        // fails instead of returning an empty list.
        if (externalHierarchy == null) {
            throw new IikoBizRequestProcessException("External products list is empty. Restaurant should create" +
                    " product for external export");
        }
        final Collection<resto.delivery.stopList.DeliveryStopListItem> stopListItems = stopListItemDao.getAllNotDeletedDeliveryStopListItems(-1);
        DeliveryStopListResponse res = new DeliveryStopListResponse();
        final Set<Product> products = externalHierarchy.getAllProducts();
        for (resto.delivery.stopList.DeliveryStopListItem stopListItem : stopListItems) {
            final DeliveryTerminal deliveryTerminal = stopListItem.getDeliveryTerminal();
            // This check runs before the department lookups, so deleted or unregistered terminals
            // never trigger the null-department or blank-CrmId errors below.
            if (deliveryTerminal.isDeleted() || !deliveryTerminal.isRegistered()) {
                continue;
            }
            if (deliveryTerminal.getDepartmentEntityId() == null) {
                throw RestoException.format("Delivery Terminal %s have null department", deliveryTerminal.getName());
            }

            final DepartmentEntity department = entityManager.getStrict(DepartmentEntity.class, deliveryTerminal.getDepartmentEntityId());
            // This check runs before the product filter, so a terminal whose department has no
            // CrmId fails the whole request even if all of its items would be filtered out.
            if (StringUtils.isBlank(department.getCrmId())) {
                throw new IikoBizRequestProcessException(String.format("CrmId is not set for department %s (%s), which delivery" +
                        " terminal '%s' (%s) belongs to.", department.getName(), department.getId(),
                        deliveryTerminal.getName(), deliveryTerminal.getId()));
            }

            // A null product set keeps every item; otherwise only hierarchy products pass. For
            // example, items for products A and B on one terminal, with only A in the hierarchy,
            // yield one entry, for A.
            if (products != null && !products.contains(stopListItem.getProduct())) {
                continue;
            }

            res.getItems().add(new DeliveryStopListItem(department.getCrmId(),
                    stopListItem.getBalance(), stopListItem.getProduct().getId().toUUID(),
                    stopListItem.getDeliveryTerminalId().toUUID()));
        }
        return res;
    }
}
