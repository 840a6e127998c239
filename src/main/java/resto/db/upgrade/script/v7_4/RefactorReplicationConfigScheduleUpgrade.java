/*
 * Migrates every ReplicationConfig entity to a newer layout: the flat slaveDepartmentIds list
 * becomes departmentSpecific items, and the replicationSchedule fields are renamed or converted to
 * time-of-day text. Each step first checks whether the new property is already filled, so configs
 * already in the new shape are mostly left as they are. Every config is written back with update
 * whether or not it changed.
 */
package resto.db.upgrade.script.v7_4;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

public class RefactorReplicationConfigScheduleUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> replicationConfigs = getXmlDao().loadAll("ReplicationConfig");

        for (final XMLEntity replicationConfig : replicationConfigs) {
            XMLValue departmentsNewProperty = replicationConfig.tryGetProperty("departmentSpecific");
            if (departmentsNewProperty == null || departmentsNewProperty.isNull()) {
                convertSlaveDepartmentIdsToDepartmentSpecific(replicationConfig);
            }

            XMLValue replicationSchedule = replicationConfig.tryGetProperty("replicationSchedule");
            if (replicationSchedule != null && !replicationSchedule.isNull()) {
                addAndRenameReplicationScheduleFields(replicationSchedule);
            }

            getXmlDao().update(replicationConfig);
        }

    }

    /**
     * Each department id becomes an item with departmentId and a null phaseShift, in the original
     * order. A missing or null slaveDepartmentIds only logs a warning and yields an empty
     * departmentSpecific collection, and the old property is deleted either way.
     */
    private void convertSlaveDepartmentIdsToDepartmentSpecific(@NotNull XMLEntity replicationConfig) {
        final List<XMLValue> departmentIds;

        XMLValue departmentsOldProperty = replicationConfig.tryGetProperty("slaveDepartmentIds");
        if (departmentsOldProperty != null && !departmentsOldProperty.isNull()) {
            departmentIds = departmentsOldProperty.getCollectionValue();
        } else {
            log().warn.format("ReplicationConfig.slaveDepartmentIds is missing: %s", replicationConfig);
            departmentIds = new ArrayList<>();
        }

        final List<XMLValue> departmentSpecifics = new ArrayList<>();
        for (XMLValue id : departmentIds) {
            XMLValue departmentSpecific = XMLValue.newEmptyValue("i");
            departmentSpecific.createProperty("departmentId").setGuidValue(id.getGuidValue());
            departmentSpecific.createProperty("phaseShift").makeNull();
            departmentSpecifics.add(departmentSpecific);
        }

        replicationConfig.getOrCreateProperty("departmentSpecific").setCollectionValue(departmentSpecifics);
        replicationConfig.tryDeleteProperty("slaveDepartmentIds");
    }

    /**
     * runWhenODClosed is renamed only when runWhenSessionClosed is absent, and runPeriodStart is
     * added with makeNull as its initializer.
     */
    private void addAndRenameReplicationScheduleFields(@NotNull XMLValue replicationSchedule) {
        if (replicationSchedule.tryGetProperty("runWhenSessionClosed") == null) {
            replicationSchedule.getProperty("runWhenODClosed").rename("runWhenSessionClosed");
        }
        replicationSchedule.getOrCreateProperty("runPeriodStart", XMLValue::makeNull);

        // The millisecond integer is turned into a nanosecond-of-day LocalTime and stored as text,
        // so 90000 ms becomes 00:01:30; LocalTime.ofNanoOfDay only accepts values under one day.
        // With no replicationInterval the new property is made null, and replicationInterval is
        // deleted even when runPeriodInterval was already set.
        if (replicationSchedule.isPropertyNull("runPeriodInterval")) {
            XMLValue replicationInterval = replicationSchedule.tryGetProperty("replicationInterval");
            XMLValue runPeriodInterval = replicationSchedule.getOrCreateProperty("runPeriodInterval");
            if (replicationInterval != null && !replicationInterval.isNull()) {
                int millis = replicationInterval.getIntValue();
                runPeriodInterval.setText(LocalTime.ofNanoOfDay(millis * DateUtils.NANOS_PER_MILLI).toString());
            } else {
                runPeriodInterval.makeNull();
            }
        }
        replicationSchedule.tryDeleteProperty("replicationInterval");

        // Each startUpTimeList date keeps only its local time of day as text, so a value at half
        // past eight becomes 08:30 because LocalTime.toString omits zero seconds; the list is then
        // renamed to runAtSpecifiedTimeList.
        if (replicationSchedule.isPropertyNull("runAtSpecifiedTimeList")) {
            XMLValue property = replicationSchedule.getOrCreateProperty("startUpTimeList");
            List<XMLValue> collectionValue = property.getCollectionValue();
            for (XMLValue item : collectionValue) {
                item.setText(DateUtils.toLocalDateTime(item.getDateValue()).toLocalTime().toString());
            }
            property.rename("runAtSpecifiedTimeList");
        }
    }
}
