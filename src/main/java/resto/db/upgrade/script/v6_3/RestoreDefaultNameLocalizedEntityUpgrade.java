/*
 * Since 6.3 the names of the entities created by the database setup follow the interface language
 * through their resource id. Older versions stored such a name as custom text only. For every
 * entity with a localizable name whose default resource id is one of RESOURCE_IDS_6_3, has no
 * current resource id and whose custom text is empty or equal to the text of the default resource,
 * the current resource id is set back to the default, so the name is localized again. Names the
 * user changed to another text are kept. RESOURCE_IDS_6_3 is also used by replication to send such
 * names as custom text to servers that do not know the resource ids.
 */
package resto.db.upgrade.script.v6_3;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.metadata.ClassesRegistry;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.utils.log4j.RestoLogger;

public class RestoreDefaultNameLocalizedEntityUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String NAME_PROPERTY = "name";

    /** Resource ids of the default names of the entities created by the database setup. */
    public static final Set<String> RESOURCE_IDS_6_3 = Collections.unmodifiableSet(
            Arrays.stream(RestoDbSetupResources.values())
                    .map(RestoDbSetupResources::getResId)
                    .collect(Collectors.toSet()));

    @Override
    public void runUpgradeScript() throws Exception {
        Set<String> classNames = RestoServiceLocator.get(ClassesRegistry.class)
                .getSubclassesNames(LocalizableNamePersistedEntity.class);
        if (classNames.isEmpty()) {
            return;
        }
        XMLEntityDao dao = getXmlDao();
        int restored = 0;
        for (XMLEntity entity : dao.loadAll(classNames)) {
            if (restoreDefaultName(entity)) {
                dao.update(entity);
                restored++;
            }
        }
        LOG.info(String.format("Localized default names restored for %d entities", restored));
    }

    /** @return true if the name of the entity was changed */
    static boolean restoreDefaultName(@NotNull XMLValue entity) {
        XMLValue name = entity.tryGetProperty(NAME_PROPERTY);
        if (name == null || name.isNull()) {
            return false;
        }
        String defaultResourceId = text(name, XMLValue.DEFAULT_RESOURCE_ID);
        if (defaultResourceId == null || !RESOURCE_IDS_6_3.contains(defaultResourceId)) {
            return false;
        }
        String currentResourceId = text(name, XMLValue.CURRENT_RESOURCE_ID);
        if (currentResourceId != null && !currentResourceId.isEmpty()) {
            return false;
        }
        String customValue = text(name, XMLValue.CUSTOM_VALUE);
        if (customValue != null && !customValue.isEmpty()
                && !customValue.equals(LocalizationUtil.getMessage(RestoDbSetupResources.valueOf(defaultResourceId)))) {
            return false;
        }
        name.tryCreateProperty(XMLValue.CURRENT_RESOURCE_ID).setStringValue(defaultResourceId);
        return true;
    }

    @Nullable
    private static String text(@NotNull XMLValue value, @NotNull String property) {
        XMLValue child = value.tryGetProperty(property);
        return child == null || child.isNull() ? null : child.getText();
    }

    @NotNull
    @Override
    public String getId() {
        return "RestoreDefaultNameLocalizedEntityUpgrade";
    }
}
