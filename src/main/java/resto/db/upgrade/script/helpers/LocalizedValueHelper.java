/*
 * Rewrites resource-id references inside an entity's localized "name" value, replacing an old
 * resource id with a new one. When the name is missing or is a plain atomic string, it only logs a
 * warning and reports no change. The caller must persist the entity itself, because the method
 * only edits the in-memory XML.
 */
package resto.db.upgrade.script.helpers;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class LocalizedValueHelper {

    /**
     * Public, so other upgrade helpers may log through it.
     */
    public static final RestoLogger LOG = RestoLogger.getLogger(LocalizedValueHelper.class);

    /**
     * <p/>
     * Метод меняет значение defaultResourceId или currentResourceId свойства localizedString entity, если
     * оно совпадает с oldResourceId
     *
     * @param entity
     * @param oldResourceId
     * @param newResourceId нужно убедиться, что newResourceId присутствует в настройках локализации,
     *                      в противном случае результат работы метода получится некорректный
     * @return true, если были изменения
     */
    public static boolean changeNameResourceIdIfEquals(@NotNull final XMLEntity entity, @NotNull final String oldResourceId, @NotNull final String newResourceId) {
        // Stays false unless at least one of the two resource-id fields matched, so callers can
        // skip saving entities that were not touched.
        boolean modified = false;
        XMLValue nameProperty = entity.tryGetProperty("name");
        if (nameProperty == null) {
            LOG.warn.format("Entity have not name: %s", entity);
        } else if (nameProperty.isAtomic()) {
            // An atomic name has no nested defaultResourceId or currentResourceId, so there is
            // nothing to rename and false is returned.
            LOG.warn.format("Entity is not localized! Name: %s, entity: %s", nameProperty.getStringValue(), entity);
        } else {
            XMLValue defaultResourceIdProperty = nameProperty.tryGetProperty("defaultResourceId");
            // The two fields are checked independently. For example, if only currentResourceId
            // equals the old id, defaultResourceId stays as it is and true is still returned. A
            // missing field is simply skipped.
            if (defaultResourceIdProperty != null && oldResourceId.equals(defaultResourceIdProperty.getStringValue())) {
                defaultResourceIdProperty.setStringValue(newResourceId);
                modified = true;
            }
            XMLValue currentResourceIdProperty = nameProperty.tryGetProperty("currentResourceId");
            if (currentResourceIdProperty != null && oldResourceId.equals(currentResourceIdProperty.getStringValue())) {
                modified = true;
                currentResourceIdProperty.setStringValue(newResourceId);
            }
        }
        return modified;
    }
}
