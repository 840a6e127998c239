/*
 * Creates the ReplicationStateSettings singleton from the ReplicationState singleton, moving the
 * remoteRMSToForce department list out of ReplicationState into the new departmentsToReplicateNow
 * map. Nothing happens when the settings already exist or when there is no ReplicationState, so a
 * rerun does nothing. Each listed department becomes a map key whose value records the upgrade
 * time, the CafeSetup system user and a localized comment.
 */
package resto.db.upgrade.script.v7_4;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

public class CreateReplicationStateSettingsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity replicationStateSettings = getXmlDao().tryLoadSingleton("ReplicationStateSettings");
        if (replicationStateSettings != null) {
            log().info.format("ReplicationStateSettings already exists: %s", replicationStateSettings);
            return;
        }
        XMLEntity replicationState = getXmlDao().tryLoadSingleton("ReplicationState");
        if (replicationState == null) {
            log().info.format("No need for ReplicationStateSettings as there is no ReplicationState");
            return;
        }
        // Without remoteRMSToForce the settings are still created, holding an empty map.
        final Map<XMLValue, XMLValue> departmentsMap;
        XMLValue remoteRMSToForce = replicationState.tryGetProperty("remoteRMSToForce");
        if (remoteRMSToForce != null) {
            departmentsMap = convertDepartmentsMap(remoteRMSToForce);
        } else {
            departmentsMap = Collections.emptyMap();
        }

        // The new settings are saved before the old property is deleted, so if the save throws,
        // remoteRMSToForce stays in ReplicationState and the list is not lost.
        replicationStateSettings = newReplicationStateSettings(departmentsMap);
        getXmlDao().save(replicationStateSettings);

        if (remoteRMSToForce != null) {
            remoteRMSToForce.deleteFromParent();
            getXmlDao().update(replicationState);
        }
    }

    /**
     * Builds a fresh entity with a new Guid: created and modified are set to the current time,
     * deleted is false, the user and deletion fields are null, localId is 1 and allowSchedules is
     * true.
     */
    private @NotNull XMLEntity newReplicationStateSettings(@NotNull Map<XMLValue, XMLValue> departmentsMap) {
        XMLEntity replicationStateSettings = XMLEntity.newEntity("ReplicationStateSettings", Guid.next());
        replicationStateSettings.createProperty("lastModifyNode").makeNull();
        replicationStateSettings.createProperty("deleted").setBooleanValue(false);
        replicationStateSettings.createProperty("modified").setDateValue(new Date());
        replicationStateSettings.createProperty("created").setDateValue(new Date());
        replicationStateSettings.createProperty("deletedDate").makeNull();
        replicationStateSettings.createProperty("userCreatedId").makeNull();
        replicationStateSettings.createProperty("userModifiedId").makeNull();
        replicationStateSettings.createProperty("localId").setIntValue(1);
        replicationStateSettings.createProperty("allowSchedules").setBooleanValue(true);

        replicationStateSettings.createProperty("departmentsToReplicateNow").setMapValue(departmentsMap);

        return replicationStateSettings;
    }

    /**
     * Every entry shares one timestamp and the system user id. If CafeSetup.systemUser is null,
     * the NullPointerException aborts the upgrade before anything is saved. LinkedHashMap keeps
     * the collection's order.
     */
    private @NotNull Map<XMLValue, XMLValue> convertDepartmentsMap(@NotNull XMLValue remoteRMSToForce) {
        Date date = new Date();
        Guid systemUserId = getXmlDao().loadSingleton("CafeSetup").getProperty("systemUser").getGuidValue();
        Objects.requireNonNull(systemUserId, "CafeSetup.systemUser is null");
        Map<XMLValue, XMLValue> departmentsMap = new LinkedHashMap<>();
        for (XMLValue departmentIdItemValue : remoteRMSToForce.getCollectionValue()) {
            departmentsMap.put(departmentIdItemValue, newOperationInfoCommented(date, systemUserId));
        }
        return departmentsMap;
    }

    /**
     * Called once per department, so no two map values share the same XMLValue instance.
     */
    private @NotNull XMLValue newOperationInfoCommented(@NotNull Date date, @NotNull Guid user) {
        XMLValue operationInfoCommented = XMLValue.newEmptyValue("v");
        operationInfoCommented.createProperty("date").setDateValue(date);
        operationInfoCommented.createProperty("user").setGuidValue(user);
        operationInfoCommented.createProperty("comment").setStringValue(
                LocalizationUtil.getMessage(RestoServerResources.ReplicationNow_AdminActionBeforeUpgrade)
        );
        return operationInfoCommented;
    }
}
