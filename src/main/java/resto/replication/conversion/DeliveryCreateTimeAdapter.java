/*
 * Adds a createTime date during upgrade to Delivery entities that lack one, deriving it from the
 * date properties the entity already carries. Downgrade never changes anything, and no class is
 * listed for it.
 */
package resto.replication.conversion;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.utils.Functions;

public class DeliveryCreateTimeAdapter implements ModelChangeAdapter {

    private static final String[] DATE_PROPERTIES = new String[]{"date", "confirmTime", "printTime", "cookingStartedTime", "billTime", "sendTime", "actualTime", "closeTime",
            "cancelTime"};
    private static final String CREATE_TIME = "createTime";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Delivery");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DeliveryCreateTimeAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue delivery) {
        // An existing createTime is left as it is, so repeated upgrades never overwrite it.
        if (delivery.containsProperty(CREATE_TIME)) {
            return false;
        }
        Collection<Date> existingDates = Lists.newArrayList();
        for (String propertyName : DATE_PROPERTIES) {
            XMLValue property = delivery.tryGetProperty(propertyName);
            // Missing properties and properties holding null are skipped, so only real dates are
            // compared.
            if (property != null && !property.isNull()) {
                existingDates.add(property.getDateValue());
            }
        }
        // Если не нашли дат в удалении(хотя такого быть не должно), создадим дату "сейчас"
        Date createTime = existingDates.isEmpty() ? new Date() : Functions.min(existingDates);

        // For example, with date and closeTime set and every other listed property absent or null,
        // createTime is Functions.min of those two values; with none set, it is the current time.
        delivery.createProperty(CREATE_TIME).setDateValue(createTime);
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
