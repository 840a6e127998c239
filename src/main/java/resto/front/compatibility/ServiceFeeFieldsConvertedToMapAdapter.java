/*
 * Rewrites the XML form of one predefined ServiceFee entity during downgrade, folding its two
 * reference fields, service and discountType, into one serviceByDiscountType map entry. The
 * entry's key k refers to the discount type and its value v refers to the service. Upgrade changes
 * nothing and returns false. Both class sets name only ServiceFee, so the adapter is consulted for
 * that class alone. The returned boolean tells the caller whether the entity was changed.
 */
package resto.front.compatibility;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.log4j.RestoLogger;

public class ServiceFeeFieldsConvertedToMapAdapter implements ModelChangeAdapter {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("ServiceFee");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ServiceFee");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue serviceFeeRounding) {
        // Only the rounding-down fee is converted; any other ServiceFee id returns false with the
        // XML untouched.
        if (!PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId().equals(serviceFeeRounding.getId())) {
            return false;
        }

        final XMLValue service = serviceFeeRounding.tryGetProperty("service");
        final XMLValue discount = serviceFeeRounding.tryGetProperty("discountType");

        // A missing or null-valued field is logged and the entity is left as it was, so it is
        // never half rewritten.
        if (service == null || service.isNull()) {
            LOG.warn.format("Field service is not set for serviceFee: %s", PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId());
            return false;
        }
        if (discount == null || discount.isNull()) {
            LOG.warn.format("Field discountType is not set for serviceFee: %s", PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId());
            return false;
        }

        // Both fields passed the null checks above, so a null Guid here throws instead of writing
        // an empty reference.
        final Guid serviceId = Objects.requireNonNull(service.getGuidValue());
        final Guid discountId = Objects.requireNonNull(discount.getGuidValue());

        // An existing map node is reused, and createProperty then adds one k/v pair to it.
        final XMLValue serviceByDiscountType = serviceFeeRounding.getOrCreateProperty("serviceByDiscountType");

        final XMLValue key = serviceByDiscountType.createProperty("k");
        key.setReferenceValue(discountId, "ServiceFeeDiscountType");

        final XMLValue value = serviceByDiscountType.createProperty("v");
        value.setReferenceValue(serviceId, null);

        // The old fields are removed only after the map entry is written, so a failure earlier
        // leaves them in place.
        serviceFeeRounding.deleteProperty("service");
        serviceFeeRounding.deleteProperty("discountType");

        return true;

    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ServiceFeeFieldsConvertedToMap";
    }

}
