/*
 * Converts a serialized DeliverySmsSendingSettings entity in the downgrade direction only; upgrade
 * never changes anything. Downgrade finds the eventSettings child and splits it in two: a
 * statusSettings map keyed by delivery status names, and a sumChangeSettings element that copies
 * the value stored under the sum-changed event. It then replaces eventSettings with these two
 * elements. Both helpers read from eventSettings, so they must run before that element is deleted.
 */
package resto.replication.conversion;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.front.delivery.DeliverySmsSendingEventType;
import resto.front.delivery.DeliveryStatus;

public class DeliverySmsSendingSettingsAdapter implements ModelChangeAdapter {

    private static final String DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME = "DeliverySmsSendingSettings";
    private static final String EVENT_SETTINGS_TAG_NAME = "eventSettings";
    private static final String STATUS_SETTINGS_TAG_NAME = "statusSettings";
    private static final String SUM_CHANGE_SETTINGS_TAG_NAME = "sumChangeSettings";

    /**
     * One mutable HashSet is built per adapter and handed out directly by getDowngradeableClasses,
     * so every caller sees the same instance.
     */
    private final Set<String> downgradeableClasses = Sets.newHashSet(DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME);


    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return downgradeableClasses;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.emptySet();
    }

    /**
     * Always returns false, matching the empty upgradeable set.
     */
    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Обратно не преобразуем
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {

        XMLValue eventSettings = null;

        // Кривой способ шерстить поля entity через XMLValue
        for (XMLValue xmlValue : entity.getCollectionValue()) {
            // Element names are matched ignoring case, and the first match wins; any later
            // eventSettings siblings are left in place.
            if (EVENT_SETTINGS_TAG_NAME.equalsIgnoreCase(xmlValue.getElementName())) {
                eventSettings = xmlValue;
                break;
            }
        }

        // Returning false here leaves the entity untouched.
        if (eventSettings == null) {
            // Ничего не нашли. Возможно другой формат.
            return false;
        }

        // Both extractions must finish before eventSettings is deleted just below. If the status
        // map meets an unknown key, it throws at this point, before anything has been modified.
        Map<XMLValue, XMLValue> statusSettings = getStatusSettingsFromEventSettings(eventSettings);
        XMLValue sumChangeSettings = getSumChangeSettingsFromEventSettings(eventSettings);

        // Удаляем старый eventSettings
        eventSettings.deleteFromParent();

        // Добавляем выделенные поля statusSettings, sumChangeSettings
        XMLValue statusSettingsTag = XMLEntity.newEmptyValue(STATUS_SETTINGS_TAG_NAME);
        // The map keys are new "k" string elements holding status names. The values are the
        // original value elements, reused rather than copied.
        statusSettingsTag.setMapValue(statusSettings);

        entity.getElement().add(statusSettingsTag.getElement());
        // This element is appended even when it was marked null because no sum-changed event
        // exists, so the downgraded entity always carries both tags.
        entity.getElement().add(sumChangeSettings.getElement());

        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        // The id is the simple class name, "DeliverySmsSendingSettingsAdapter".
        return DeliverySmsSendingSettingsAdapter.class.getSimpleName();
    }

    /**
     * Метод для получения настроек рассылки по статусам заказа
     *
     * @param eventSettings - настройки рассылки по событиям
     */
    private static Map<XMLValue, XMLValue> getStatusSettingsFromEventSettings(XMLValue eventSettings) {

        // Ключи - типы событий рассылки, значения - соответствующие им статусы доставки.
        // События без соответствующего статуса (null) пропускаются.
        Map<String, String> statusConvertMap = new HashMap<>();
        // These three events are known but map to null. The loop skips them instead of rejecting
        // them as unknown.
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_ITEMS_COOKING_STARTED.name(), null);
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_ITEMS_COOKING_COMPLETED.name(), null);
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_SUM_CHANGED.name(), null);
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_NEW.name(), DeliveryStatus.NEW.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_WAITING.name(), DeliveryStatus.WAITING.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_ON_WAY.name(), DeliveryStatus.ON_WAY.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_CLOSED.name(), DeliveryStatus.CLOSED.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_CANCELLED.name(), DeliveryStatus.CANCELLED.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_DELIVERED.name(), DeliveryStatus.DELIVERED.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_UNCONFIRMED.name(), DeliveryStatus.UNCONFIRMED.name());

        Map<XMLValue, XMLValue> result = new HashMap<>();
        for (Map.Entry<XMLValue, XMLValue> entry : eventSettings.getMapValue().entrySet()) {
            // Ключ это строка - являющаяся значением какого-то DeliveryEvent
            String currStatusKey = entry.getKey().getStringValue().toUpperCase(Locale.ROOT);
            // проверяем на случай если добавился другой формат хранения рассылки/событий
            if (statusConvertMap.containsKey(currStatusKey)) {

                String newStatusKey = statusConvertMap.get(currStatusKey);

                // isEmpty is true for the null entries above, so those settings are dropped from
                // the result.
                if (StringUtils.isEmpty(newStatusKey)) {
                    // Значение пустое. Пропустим эту настройку.
                    continue;
                }

                XMLValue newKey = XMLValue.newStringValue("k", newStatusKey);
                result.put(newKey, entry.getValue());
            } else {
                // Any key outside the table aborts the whole downgrade with an exception rather
                // than silently dropping the setting.
                throw new IllegalArgumentException("Unknown DeliveryStatus: " + entry.getKey().getStringValue());
            }
        }

        return result;
    }

    private static XMLValue getSumChangeSettingsFromEventSettings(@NotNull XMLValue eventSettings) {
        // The result starts as a fresh element named sumChangeSettings, and children are added to
        // it only when the sum-changed key is found.
        XMLValue result = XMLValue.newEmptyValue(SUM_CHANGE_SETTINGS_TAG_NAME);

        // An eventSettings element with no children yields a null-marked element rather than no
        // element at all.
        if (eventSettings.getCollectionValue().isEmpty()) {
            result.makeNull();
            return result;
        }

        boolean deliverySumChangedEventExists = false;
        // Обходим содержимое eventSettings
        for (XMLValue node : eventSettings.getCollectionValue()) {
            // The children are walked in order as key/value pairs. A "k" node equal to
            // ON_DELIVERY_SUM_CHANGED sets the flag, and the next "v" node is the one that gets
            // copied. Every "k" node must carry a non-empty value, or getNodeValue throws.
            if ("k".equalsIgnoreCase(node.getElementName())) {
                String nodeValue = getNodeValue(node);
                if (DeliverySmsSendingEventType.ON_DELIVERY_SUM_CHANGED.name().equalsIgnoreCase(nodeValue)) {
                    deliverySumChangedEventExists = true;
                    continue;
                }
            }
            if ("v".equalsIgnoreCase(node.getElementName()) && deliverySumChangedEventExists) {
                for (XMLValue childNode : node.getCollectionValue()) {
                    // Each child is rebuilt as a new string element with the same name, so the
                    // copy outlives the deletion of eventSettings. Only each child's string value
                    // is carried over.
                    XMLValue clonedChildNode = XMLValue.newStringValue(childNode.getElementName(), childNode.getStringValue());
                    result.getElement().add(clonedChildNode.getElement());
                }
                // Only the first value after a matching key is copied.
                break;
            }
        }

        // If no sum-changed key was seen, the result has no children and is marked null.
        if (!deliverySumChangedEventExists) {
            result.makeNull();
        }

        return result;
    }

    /**
     * Throws on a null or empty key and returns the trimmed text. For example, "
     * ON_DELIVERY_SUM_CHANGED " becomes "ON_DELIVERY_SUM_CHANGED".
     */
    private static String getNodeValue(XMLValue node) {
        String nodeValue = node.getStringValue();

        if (StringUtils.isEmpty(nodeValue)) {
            throw new IllegalArgumentException("Key can't be null or empty.");
        }

        return StringUtils.trim(nodeValue);
    }
}
