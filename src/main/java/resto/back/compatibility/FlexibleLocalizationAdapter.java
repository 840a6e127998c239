/*
 * Converts localizable text fields between two XML forms for the classes named in UpgradeData:
 * plain strings on one side, and LocalizableValue objects holding customValue, currentResourceId
 * and defaultResourceId on the other. Upgrade wraps each string and reads resource ids by
 * reflection from the stored entity, loaded by id through the EntityManager. Downgrade flattens
 * each object back to one string, preferring the localized message of currentResourceId. Name
 * fields of NPE_NAMES classes are handled first, including renaming to or from the field name in
 * OLD_NAMES_MAP. Other fields come from CUSTOM_LOCALIZABLE_FIELD_MAP.
 */
package resto.back.compatibility;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v4_1.flexible_localization.UpgradeData;
import resto.localization.LocalizationUtil;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.reflect.ReflectionUtil;

/**
 * Адаптер модели для перехода на гибкую локализацию.
 */
public class FlexibleLocalizationAdapter implements ModelChangeAdapter {
    private static final String ID = "FlexibleLocalizationAdapter";
    private static final String CURRENT_RESOURCE_ID = "currentResourceId";
    private static final String DEFAULT_RESOURCE_ID = "defaultResourceId";

    /**
     * The set joins the NPE_NAMES classes with every class listed in CUSTOM_LOCALIZABLE_FIELD_MAP.
     * Sets.union returns a view, so it is copied into a HashSet that both directions share.
     */
    private static final Set<String> UPGRADEABLE_CLASSES = new HashSet<>(
            Sets.union(UpgradeData.NPE_NAMES, Sets.newHashSet(UpgradeData.CUSTOM_LOCALIZABLE_FIELD_MAP.values())));

    private final EntityManager em;

    public FlexibleLocalizationAdapter(EntityManager em) {
        this.em = em;
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return UPGRADEABLE_CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return UPGRADEABLE_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        // This is null when the entity is not stored yet. The resource id properties then receive
        // a null value.
        PersistedEntity existingEntity = em.get(PersistedEntity.class, entity.getId());
        String concreteClassName = entity.getConcreteClassName();
        if (UpgradeData.NPE_NAMES.contains(concreteClassName)) {
            // Для некоторых классов поле названия раньше называлось иначе: переименовываем его в name
            if (UpgradeData.OLD_NAMES_MAP.containsKey(concreteClassName)) {
                String oldFieldName = UpgradeData.OLD_NAMES_MAP.get(concreteClassName);
                XMLValue oldProperty = entity.tryGetProperty(oldFieldName);
                if (oldProperty != null) {
                    oldProperty.rename("name");
                    changed = true;
                }
            }
            changed |= upgradeField(entity, existingEntity, "name");
        }
        // Локализуем обычные поля по списку
        for (Map.Entry<String, Collection<String>> entry : UpgradeData.CUSTOM_LOCALIZABLE_FIELD_MAP.asMap().entrySet()) {
            String fieldName = entry.getKey();
            Collection<String> classNames = entry.getValue();
            if (classNames.contains(concreteClassName)) {
                changed |= upgradeField(entity, existingEntity, fieldName);
            }
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        String concreteClassName = entity.getConcreteClassName();
        if (UpgradeData.NPE_NAMES.contains(concreteClassName)) {
            // Downgrade runs in reverse order: the LocalizableValue under "name" is flattened
            // first, then renamed back to the old field name.
            changed = downgradeField(entity, "name");
            if (UpgradeData.OLD_NAMES_MAP.containsKey(concreteClassName)) {
                String oldFieldName = UpgradeData.OLD_NAMES_MAP.get(concreteClassName);
                XMLValue oldProperty = entity.tryGetProperty("name");
                if (oldProperty != null) {
                    oldProperty.rename(oldFieldName);
                    changed |= true;
                }
            }
        }
        for (Map.Entry<String, Collection<String>> entry : UpgradeData.CUSTOM_LOCALIZABLE_FIELD_MAP.asMap().entrySet()) {
            String fieldName = entry.getKey();
            Collection<String> classNames = entry.getValue();
            if (classNames.contains(concreteClassName)) {
                changed |= downgradeField(entity, fieldName);
            }
        }
        return changed;
    }

    private boolean upgradeField(XMLValue entity, @Nullable PersistedEntity existingEntity, String fieldName) {
        XMLValue nameProperty = entity.tryGetProperty(fieldName);
        if (nameProperty != null) {
            //noinspection ConstantConditions
            String currentTranslation = getTranslation(existingEntity, fieldName);

            // A null string leaves the field as it is.
            String value = nameProperty.getStringValue();
            if (value == null) {
                return false;
            }
            // The plain property is deleted and recreated so the field becomes a LocalizableValue
            // object holding the original text as customValue.
            entity.deleteProperty(fieldName);
            final XMLValue property = entity.createProperty(fieldName);
            property.setConcreteClassName("LocalizableValue");

            property.createProperty("customValue").setStringValue(value);

            // currentResourceId is kept only when the incoming text equals the stored translation.
            // For example, a stored "Soup" with incoming "Soup" keeps the link, but incoming "Soup
            // 2" keeps only customValue. defaultResourceId is always written.
            if (value.equals(currentTranslation)) {
                XMLValue currentResourceProperty = property.createProperty(CURRENT_RESOURCE_ID);
                currentResourceProperty.setStringValue(getResourceId(existingEntity, fieldName, CURRENT_RESOURCE_ID));
            }

            XMLValue defaultResourceProperty = property.createProperty(DEFAULT_RESOURCE_ID);
            defaultResourceProperty.setStringValue(getResourceId(existingEntity, fieldName, DEFAULT_RESOURCE_ID));

            return true;
        }
        return false;
    }

    private boolean downgradeField(XMLValue entity, String fieldName) {
        XMLValue property = entity.tryGetProperty(fieldName);
        if (property != null && !property.isNull()) {
            String customValue = property.getProperty("customValue").getStringValue();
            String currentResourceId = property.getProperty(CURRENT_RESOURCE_ID).getStringValue();
            String translation;
            // A value still linked to a resource is sent down as that resource's message rather
            // than its custom text.
            if (currentResourceId != null) {
                translation = LocalizationUtil.getMessage(currentResourceId);
            } else {
                translation = Objects.requireNonNull(customValue);
            }

            // The object property is replaced by a plain string property with the same name.
            entity.deleteProperty(fieldName);
            property = entity.createProperty(fieldName);
            property.setStringValue(translation);
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }

    /**
     * Reads the field object from the stored entity by reflection and returns its getValue.
     * Returns null when there is no stored entity or the field is null.
     */
    @Nullable
    private String getTranslation(@Nullable PersistedEntity existingEntity, @NotNull String fieldName) {
        if (existingEntity != null) {
            Object localizableValue = ReflectionUtil.getFieldByReflection(existingEntity, fieldName);
            if (localizableValue != null) {
                return (String) ReflectionUtil.callMethodByReflection(localizableValue, "getValue");

            }
        }
        return null;
    }

    /**
     * Reads the named field (currentResourceId or defaultResourceId) from the stored entity's
     * field object by reflection, returning null in the same cases as getTranslation.
     */
    @Nullable
    private String getResourceId(@Nullable PersistedEntity existingEntity,
                                 @NotNull String fieldName,
                                 @NotNull String property) {
        if (existingEntity != null) {
            Object localizableValue = ReflectionUtil.getFieldByReflection(existingEntity, fieldName);
            if (localizableValue != null) {
                return (String) ReflectionUtil.getFieldByReflection(localizableValue, property);
            }
        }
        return null;
    }
}
