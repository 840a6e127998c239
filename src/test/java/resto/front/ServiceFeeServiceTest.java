/*
 * RPC service "serviceFee": fees are listed, added and updated only with a service product and a
 * discount type that no other fee uses, deleted unless they are system fees, and restored after a new
 * check.
 */
package resto.front;

import java.util.List;
import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.XMLConverter;
import resto.front.order.discount.DiscountType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.callFailing;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.newEntity;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

/**
 * Drives the "serviceFee" operations in order: deleting a system fee, adding a fee whose service
 * another fee already uses, then adding, renaming, deleting and restoring a new fee. storedCopy
 * gives a deep clone of the stored fee, so the test can change and resubmit it without touching
 * the entity manager's own instance. newDiscountType adds a discount type through the
 * "discountType" service, so each new fee gets one that no other fee uses.
 */
class ServiceFeeServiceTest {

    /**
     * The generic types the RPC argument XML is written and read with.
     */
    private static final java.lang.reflect.Type BY_VALUE_FEE = new TypeToken<ByValue<ServiceFee>>() {}.getType();
    private static final java.lang.reflect.Type FEES = new TypeToken<List<ServiceFee>>() {}.getType();

    private static ServiceFee storedCopy(Guid id) {
        // A missing id gives null, which the refused add relies on when it checks that nothing was
        // stored.
        return read(() -> XMLConverter.INSTANCE.deepClone(RestoServiceLocator.get(EntityManager.class).get(ServiceFee.class, id), false));
    }

    private static ServiceFeeDiscountType newDiscountType() {
        // Built without being saved, so that addDiscountType is what stores it.
        final ServiceFeeDiscountType type = newEntity(ServiceFeeDiscountType.class, Guid.next());
        type.setNameLocal("Fee type " + UUID.randomUUID());
        call("discountType", "addDiscountType", arg("discountType", new TypeToken<ByValue<DiscountType>>() {}.getType(),
                ByValue.wrap(type)));
        return read(() -> RestoServiceLocator.get(EntityManager.class).get(ServiceFeeDiscountType.class, type.getId()));
    }

    @Test
    void managesServiceFees() {
        server();
        // One of the predefined system fees; its service and account are reused below.
        final ServiceFee system = storedCopy(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId());
        final List<ServiceFee> fees = call(FEES, "serviceFee", "getServiceFees");
        assertTrue(fees.stream().anyMatch(f -> f.getId().equals(system.getId())));
        // a system fee is never deleted
        callFailing("serviceFee", "deleteServiceFees", arg("products", FEES, List.of(system)));
        assertFalse(storedCopy(system.getId()).isDeleted());

        // the service of another fee is refused
        final Product systemService = system.getServiceByDiscountType().values().iterator().next();
        final ServiceFee taken = new ServiceFee(Guid.next(), "Fee " + UUID.randomUUID(), systemService, system.getAccount(),
                ServiceFeeStrategy.ROUNDING_DOWN, newDiscountType(), false);
        callFailing("serviceFee", "addServiceFee", arg("serviceFee", BY_VALUE_FEE, ByValue.wrap(taken)));
        // The refused add stored nothing under the new id.
        assertNull(storedCopy(taken.getId()));

        // A new service product, saved directly, so that no fee uses it yet.
        final Product service = write(() -> {
            final Product product = new Product(Guid.next(), ProductType.SERVICE, "Service " + UUID.randomUUID(),
                    systemService.getMainUnit(), "");
            product.save();
            return product;
        });
        final ServiceFee fee = new ServiceFee(Guid.next(), "Fee " + UUID.randomUUID(), service, system.getAccount(),
                ServiceFeeStrategy.ROUNDING_DOWN, newDiscountType(), false);
        call("serviceFee", "addServiceFee", arg("serviceFee", BY_VALUE_FEE, ByValue.wrap(fee)));
        final ServiceFee copy = storedCopy(fee.getId());
        // The copy is renamed and sent as an update; the stored name must then match.
        copy.setNameLocal(fee.getName() + " renamed");
        call("serviceFee", "updateServiceFee", arg("serviceFee", BY_VALUE_FEE, ByValue.wrap(copy)));
        assertEquals(copy.getName(), storedCopy(fee.getId()).getName());

        // The parameter is named "products", though it carries fees.
        call("serviceFee", "deleteServiceFees", arg("products", FEES, List.of(copy)));
        assertTrue(storedCopy(fee.getId()).isDeleted());
        call("serviceFee", "undeleteServiceFees", arg("products", FEES, List.of(copy)));
        assertFalse(storedCopy(fee.getId()).isDeleted());
    }
}
