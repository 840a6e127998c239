/*
 * Model change adapter for ServerNode records that rewrites the installationId property as a Guid
 * on upgrade and leaves records unchanged on downgrade. The static updateServerNode reads the
 * property's text, picks a Guid for it and writes it back only when the stored form would change,
 * returning whether it wrote anything.
 */
package resto.replication.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v7_4.ConvertServerNodeInstallationIdToGuidUpgrade;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.log4j.RestoLogger;

/**
 * replaces empty ServerNode.installationId with Guid.empty
 */
@SuppressWarnings("UnusedDeclaration")
public class ConvertServerNodeInstallationIdToGuidAdapter implements ModelChangeAdapter {
    private final static RestoLogger LOG = RestoLogger.getLogger();
    /**
     * The same single class name serves as both the upgradeable and the downgradeable set.
     */
    private final static Set<String> CLASSES = Collections.singleton("ServerNode");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue serverNode) {
        return ConvertServerNodeInstallationIdToGuidUpgrade.updateServerNode(serverNode);
    }

    /**
     * Returns true only when the property was rewritten, so callers can tell whether the record
     * changed.
     */
    public static boolean updateServerNode(@NotNull XMLValue serverNode) {
        // A null installationId is left untouched and counts as no change.
        if (serverNode.isPropertyNull("installationId")) {
            return false;
        }

        XMLValue installationIdProperty = serverNode.getProperty("installationId");
        String installationIdString = installationIdProperty.getText();
        Guid installationIdGuid;
        boolean changed;
        // Empty text has no Guid form, so it becomes Guid.EMPTY and always counts as a change.
        if (installationIdString.isEmpty()) {
            installationIdGuid = Guid.EMPTY;
            changed = true;
        } else {
            try {
                installationIdGuid = Guid.parseUUID(installationIdString);
                // A parseable value is rewritten only when its formatted text differs from the
                // stored text, so a value already in that form reports no change.
                changed = !installationIdGuid.format().equals(installationIdString);
            } catch (RestoException e) {
                // Text that Guid.parseUUID rejects with RestoException is replaced by the Guid
                // from Guid.named for that same text.
                installationIdGuid = Guid.named(installationIdString);
                changed = true;
            }
        }
        if (changed) {
            installationIdProperty.setGuidValue(installationIdGuid);
        }
        return changed;
    }

    /**
     * Downgrade never touches the record and always reports no change.
     */
    @Override
    public boolean downgrade(@NotNull XMLValue replicationConfig) {
        // no downgrade
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ConvertServerNodeInstallationIdToGuidAdapter";
    }
}
