/*
 * Converts a customer's full address between two replicated model versions held as XML. downgrade
 * cuts country, street and house to the older length limits. upgrade undoes that cut by restoring
 * the full values from the locally stored Customer when the incoming text is their cut form.
 * Both reach the address through extractFullAddress (counteragentInfo, then fullAddress) and
 * report whether any field changed.
 */
package resto.front.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.front.customer.Customer;
import resto.front.customer.CustomerOrganizationDetailsFullAddress;
import resto.front.customer.CustomerOrganizationDetailsInfo;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.Util;

/**
 * <p>ВАЖНО: Не удаляйте и не изменяйте этот класс - нужен для обратной совместимости версий.</p>
 */
public class CustomerFullAddressLengthCompatibilityAdapter implements ModelChangeAdapter {

    /**
     * Length limits of the older model: 2 for country, 60 for street and 8 for house; values at or
     * under these limits pass through downgrade untouched.
     */
    private static final int MAX_COUNTRY_LENGTH_COMPATIBILITY = 2;
    private static final int MAX_STREET_LENGTH_COMPATIBILITY = 60;
    private static final int MAX_HOUSE_LENGTH_COMPATIBILITY = 8;

    @NotNull
    @Override
    public Set<String> getReplicatedClassesToPreload() {
        // Customer is listed for preload because upgrade reads the stored Customer by id.
        return Collections.singleton("Customer");
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Customer");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Customer");
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue address = extractFullAddress(entity);
        if (address == null) {
            return false;
        }

        boolean changed = false;

        // Compound assignment always evaluates its right side, so all three fields are truncated
        // even after an earlier one reports a change.
        changed |= truncate(address, "country", MAX_COUNTRY_LENGTH_COMPATIBILITY);
        changed |= truncate(address, "street", MAX_STREET_LENGTH_COMPATIBILITY);
        changed |= truncate(address, "house", MAX_HOUSE_LENGTH_COMPATIBILITY);

        return changed;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        XMLValue address = extractFullAddress(entity);
        if (address == null) {
            return false;
        }

        // The local customer supplies the untruncated text; if the customer, its counteragent info
        // or its full address is missing, nothing is restored and false is returned.
        Guid customerId = entity.getId();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Customer originalCustomer = em.get(Customer.class, customerId);

        if (originalCustomer == null) {
            return false;
        }

        CustomerOrganizationDetailsInfo originalInfo = originalCustomer.getCounteragentInfo();
        CustomerOrganizationDetailsFullAddress originalAddress = originalInfo != null ? originalInfo.getFullAddress() : null;
        if (originalAddress == null) {
            return false;
        }

        boolean changed = false;

        changed |= restoreField(address, "country", originalAddress.getCountry(), MAX_COUNTRY_LENGTH_COMPATIBILITY);
        changed |= restoreField(address, "street", originalAddress.getStreet(), MAX_STREET_LENGTH_COMPATIBILITY);
        changed |= restoreField(address, "house", originalAddress.getHouse(), MAX_HOUSE_LENGTH_COMPATIBILITY);

        return changed;
    }

    @Nullable
    private static XMLValue extractFullAddress(@NotNull XMLValue entity) {
        XMLValue counteragentInfo = entity.tryGetChild("counteragentInfo");
        // Null when either level is absent, which both callers treat as nothing to convert.
        return counteragentInfo != null ? counteragentInfo.tryGetChild("fullAddress") : null;
    }

    private static boolean truncate(@NotNull XMLValue address, @NotNull String field, int maxLength) {
        XMLValue value = address.tryGetChild(field);
        if (value != null) {
            String currentValue = value.getStringValue();
            // Only strictly longer values are cut: a 61-character street goes to
            // Util.truncateSmallString with limit 60, while a 60-character or null value makes the
            // method return false.
            if (currentValue != null && currentValue.length() > maxLength) {
                value.setStringValue(Util.truncateSmallString(currentValue, maxLength));
                return true;
            }
        }

        return false;
    }

    private static boolean restoreField(@NotNull XMLValue incomingAddressProperty, @NotNull String field, @Nullable String originalValue, int maxLength) {
        if (originalValue == null) {
            return false;
        }

        XMLValue incomingProperty = incomingAddressProperty.tryGetChild(field);
        if (incomingProperty == null || incomingProperty.isNull()) {
            return false;
        }
        String incomingValue = incomingProperty.getStringValue();

        // Restore the full original value only if the incoming one is exactly its truncated form
        if (incomingValue != null && originalValue.length() > maxLength
                && incomingValue.equals(Util.truncateSmallString(originalValue, maxLength))) {
            incomingProperty.setStringValue(originalValue);
            return true;
        }

        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "CustomerFullAddressLengthCompatibilityAdapter";
    }
}
