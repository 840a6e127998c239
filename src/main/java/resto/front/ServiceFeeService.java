/*
 * Remote operations for listing, adding, updating, deleting and restoring service fees. Add and
 * update validate the submitted fee first, then save or update it and fire a back event. Delete
 * and undelete walk the list in order, and each fee flips its deleted flag and fires its own
 * event. Validation requires every mapped Product to be of type SERVICE. It also requires that no
 * service and no discount type of the fee already belong to a different fee.
 */
package resto.front;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.dao.LoadedProductsDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.event.BackEvents;
import resto.front.order.discount.DiscountType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "serviceFee")
public class ServiceFeeService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    @NotNull
    public static List<ServiceFee> getServiceFees() {
        return RestoServiceLocator.get(EntityManager.class).getAllCopy(ServiceFee.class);
    }

    @Op
    public static void addServiceFee(@Arg("serviceFee") ByValue<ServiceFee> serviceFeeByValue) {
        validate(serviceFeeByValue.value());
        EntityUtil.saveEntity(serviceFeeByValue);
        // The event carries the submitted value, whereas update passes on the entity returned by
        // updateEntity.
        BackEvents.fireServiceFeeCreated(serviceFeeByValue.value());
    }

    @Op
    public static void deleteServiceFees(@Arg("products") List<ServiceFee> serviceFees) {
        setDeleted(serviceFees, true);
    }

    @Op
    public static void undeleteServiceFees(@Arg("products") List<ServiceFee> serviceFees) {
        setDeleted(serviceFees, false);
    }

    @Op
    public static void updateServiceFee(@Arg("serviceFee") ByValue<ServiceFee> serviceFeeByValue) {
        validate(serviceFeeByValue.value());
        ServiceFee serviceFee = EntityUtil.updateEntity(serviceFeeByValue);
        BackEvents.fireServiceFeeUpdated(serviceFee);
    }

    /**
     * Fees are processed one at a time, so an exception on a later fee leaves earlier fees already
     * changed with their events fired. For example, deleting [A, B] where B is a system fee marks
     * A deleted and then fails on B.
     */
    private static void setDeleted(List<ServiceFee> serviceFees, boolean deleted) {
        for (ServiceFee serviceFee : serviceFees) {
            if (deleted) {
                if (serviceFee.isSystem()) {
                    throw DisplayableException.error(RestoServerErrors.ServiceFee_cant_be_deleted, serviceFee.getName());
                }
            } else {
                // Restoring re-runs full validation, so a fee whose service or discount type now
                // maps to another fee cannot come back.
                validate(serviceFee);
            }

            serviceFee.setDeleted(deleted);
            BackEvents.fireServiceFeeDeleted(serviceFee, deleted);
        }
    }

    private static void validate(@NotNull ServiceFee serviceFee) {
        validateService(serviceFee);
        validateDiscountType(serviceFee);
    }

    private static void validateService(@NotNull ServiceFee serviceFee) {
        LoadedProductsDao loadedProductsDao = RestoServiceLocator.get(LoadedProductsDao.class);
        for (Product service : serviceFee.getServiceByDiscountType().values()) {
            // The type check runs before the ownership check, so a wrong product type is reported
            // even when the product is also used by another fee.
            if (service.getType() != ProductType.SERVICE) {
                throw new DisplayableException(LocalizationUtil.getMessage(
                        RestoServerErrors.IncorrectProductTypeInServiceFee, service.getType()));
            }
            ServiceFee anotherServiceFee = loadedProductsDao.getServiceFee(service);
            // A match on the fee's own id is allowed, so updating or restoring a fee does not
            // clash with itself. Only ownership by a different fee fails.
            if (anotherServiceFee != null && !anotherServiceFee.getId().equals(serviceFee.getId())) {
                throw new DisplayableException(LocalizationUtil.getMessage(
                        RestoServerErrors.ServiceAlreadyUsedInServiceFee,
                        service.getName(),
                        anotherServiceFee.getName()));
            }
        }
    }

    private static void validateDiscountType(@NotNull ServiceFee serviceFee) {
        LoadedProductsDao loadedProductsDao = RestoServiceLocator.get(LoadedProductsDao.class);
        for (DiscountType discountType : serviceFee.getServiceByDiscountType().keySet()) {
            ServiceFee anotherServiceFee = loadedProductsDao.getServiceFee(discountType);
            if (anotherServiceFee != null && !anotherServiceFee.getId().equals(serviceFee.getId())) {
                throw new DisplayableException(LocalizationUtil.getMessage(
                        RestoServerErrors.DiscountTypeAlreadyUsedInServiceFee,
                        discountType.getName(),
                        anotherServiceFee.getName()));
            }
        }
    }

}
