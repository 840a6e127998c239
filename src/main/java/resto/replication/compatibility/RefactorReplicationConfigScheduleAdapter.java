/*
 * Model change adapter that converts ReplicationConfig records between two layouts. Upgrade
 * replaces the slaveDepartmentIds list with departmentSpecific entries and moves the schedule to
 * new fields: runWhenSessionClosed, runPeriodStart, runPeriodInterval as time-of-day text, and
 * runAtSpecifiedTimeList as plain times. Downgrade reverses this. When a schedule exists,
 * downgrade first folds the periodic start, the interval and a single department's phase shift
 * into explicit start times, because the old layout can only express those. That folding reads
 * departmentSpecific, so it must run before departmentSpecific is replaced.
 */
package resto.replication.compatibility;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.constants.DateTimeServerConstants;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@SuppressWarnings("UnusedDeclaration")
public class RefactorReplicationConfigScheduleAdapter implements ModelChangeAdapter {
    /**
     * Used for the debug and warning messages the conversions emit.
     */
    private final static RestoLogger LOG = RestoLogger.getLogger();
    private final static Set<String> CLASSES = Collections.singleton("ReplicationConfig");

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
    public boolean upgrade(@NotNull XMLValue replicationConfig) {
        // Becomes true when either of the two steps below runs.
        boolean changed = false;

        // upgrade ReplicationConfig.slaveDepartmentIds to ReplicationConfig.departmentSpecific
        XMLValue departmentsNewProperty = replicationConfig.tryGetProperty("departmentSpecific");
        // A present, non-null departmentSpecific means this part is already in the new layout, so
        // it is skipped.
        if (departmentsNewProperty == null || departmentsNewProperty.isNull()) {
            upgradeSlaveDepartmentIdsToDepartmentSpecific(replicationConfig);
            changed = true;
        }

        // upgrade ReplicationSchedule
        XMLValue replicationSchedule = replicationConfig.tryGetProperty("replicationSchedule");
        // The schedule step runs whenever a schedule exists and reports a change even if its
        // fields are already in the new form.
        if (replicationSchedule != null && !replicationSchedule.isNull()) {
            upgradeReplicationScheduleFields(replicationSchedule);
            changed = true;
        }

        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue replicationConfig) {
        // downgrade ReplicationSchedule
        XMLValue replicationSchedule = replicationConfig.tryGetProperty("replicationSchedule");
        // Order matters here: the time conversion reads phaseShift from departmentSpecific, which
        // the next call removes.
        if (replicationSchedule != null && !replicationSchedule.isNull()) {
            // first convert new fields
            convertPeriodStartAndPhaseShiftToSpecifiedTimes(replicationConfig);
            // then downgrade ReplicationConfig.departmentSpecific
            downgradeDepartmentSpecificToSlaveDepartmentIds(replicationConfig);
            downgradeReplicationScheduleFields(replicationSchedule);
        } else {
            // downgrade ReplicationConfig.departmentSpecific
            downgradeDepartmentSpecificToSlaveDepartmentIds(replicationConfig);
        }

        // Downgrade always reports a change, even when nothing was present to convert.
        return true;
    }

    private void convertPeriodStartAndPhaseShiftToSpecifiedTimes(@NotNull XMLValue replicationConfig) {
        // May be null or hold a null value; getPhaseShiftMinutes treats both as no shift.
        XMLValue departmentSpecific = replicationConfig.tryGetProperty("departmentSpecific");

        // getProperty is used because the caller has already checked that the schedule exists.
        XMLValue replicationSchedule = replicationConfig.getProperty("replicationSchedule");
        XMLValue runPeriodically = replicationSchedule.getProperty("runPeriodically");
        XMLValue runPeriodStart = replicationSchedule.tryGetProperty("runPeriodStart");
        XMLValue runPeriodInterval = replicationSchedule.tryGetProperty("runPeriodInterval");
        XMLValue runAtSpecifiedTime = replicationSchedule.getProperty("runAtSpecifiedTime");
        XMLValue runAtSpecifiedTimeList = replicationSchedule.getProperty("runAtSpecifiedTimeList");

        // Times are kept as nanoseconds of day in a TreeSet, which keeps them sorted and merges
        // duplicates.
        SortedSet<Long> oldTimeList = runAtSpecifiedTimeList.getCollectionValue().stream()
                .map(oldTime -> LocalTime.parse(oldTime.getText()).toNanoOfDay())
                .collect(Collectors.toCollection(TreeSet::new));

        SortedSet<Long> newTimeList;

        // Periodic runs become explicit times only when periodic mode is on and both start and
        // interval are set. Periodic mode is then switched off, since the generated list replaces
        // it.
        if (runPeriodically.getBooleanValue() && runPeriodStart != null && !runPeriodStart.isNull() &&
                runPeriodInterval != null && !runPeriodInterval.isNull()) {
            runPeriodically.setBooleanValue(false);
            newTimeList = new TreeSet<>();

            long runPeriodStartNanos = LocalTime.parse(runPeriodStart.getText()).toNanoOfDay();
            long runPeriodIntervalNanos = LocalTime.parse(runPeriodInterval.getText()).toNanoOfDay();

            // Intervals shorter than a minute generate no times. A zero interval would otherwise
            // never advance the loop counters.
            if (runPeriodIntervalNanos >= DateUtils.NANOS_PER_MINUTE) {
                // The first loop walks back from the start to midnight and the second walks
                // forward to the end of the day. The start itself is added twice and merged by the
                // set. For example, start 09:00 with interval 06:00 gives 09:00 and 03:00 going
                // back, and 09:00, 15:00 and 21:00 going forward, which yields {03:00, 09:00,
                // 15:00, 21:00}.
                for (long t = runPeriodStartNanos; t >= 0; t -= runPeriodIntervalNanos) {
                    newTimeList.add(t);
                }

                for (long t = runPeriodStartNanos; t < DateUtils.NANOS_PER_DAY; t += runPeriodIntervalNanos) {
                    newTimeList.add(t);
                }
            } else {
                LOG.debug.format("Ignoring too small runPeriodInterval (less than a minute): '%s' (%d ms)",
                        runPeriodInterval.getText(),
                        runPeriodIntervalNanos / DateUtils.NANOS_PER_MILLI);
            }

            // If explicit times were already enabled, they are merged with the generated ones.
            // Otherwise the old list is dropped and explicit times are switched on so that the
            // generated list takes effect.
            if (runAtSpecifiedTime.getBooleanValue()) {
                newTimeList.addAll(oldTimeList);
            } else {
                runAtSpecifiedTime.setBooleanValue(true);
            }
        } else {
            // If periodic mode is off or incomplete, the existing times are kept and only the
            // phase shift below applies.
            newTimeList = oldTimeList;
        }

        int phaseShiftMinutes = getPhaseShiftMinutes(departmentSpecific);
        // Each time moves forward by the shift and wraps past midnight. For example, 23:30 with a
        // 45-minute shift becomes 00:15. The new TreeSet re-sorts the times and merges any that
        // collide.
        if (phaseShiftMinutes > 0) {
            newTimeList = newTimeList.stream()
                    .map(t -> (t + phaseShiftMinutes * DateUtils.NANOS_PER_MINUTE) % DateUtils.NANOS_PER_DAY)
                    .collect(Collectors.toCollection(TreeSet::new));
        }

        // LocalTime.toString omits zero seconds, so 9 a.m. is written as "09:00". Each entry is a
        // string value named "i".
        List<XMLValue> newTimeValues = newTimeList.stream()
                .map(t -> XMLValue.newStringValue("i", LocalTime.ofNanoOfDay(t).toString()))
                .collect(Collectors.toList());

        runAtSpecifiedTimeList.setCollectionValue(newTimeValues);
    }

    /**
     * A shift applies only when departmentSpecific has exactly one entry with a non-null
     * phaseShift. A null, empty or multi-entry list, or a null phaseShift, gives 0. phaseShift is
     * stored as time-of-day text, so "01:30" means 90 minutes.
     */
    private int getPhaseShiftMinutes(@Nullable XMLValue departmentSpecificProperty) {
        int phaseShiftMinutes;

        if (departmentSpecificProperty != null && !departmentSpecificProperty.isNull()) {
            List<XMLValue> departmentSpecificValue = departmentSpecificProperty.getCollectionValue();

            if (departmentSpecificValue.isEmpty()) {
                phaseShiftMinutes = 0;
            } else if (departmentSpecificValue.size() > 1) {
                LOG.debug.format("Ignoring phaseShift for node with disabled departments clipping (probably CallCenter)");
                phaseShiftMinutes = 0;
            } else {
                XMLValue phaseShiftProperty = departmentSpecificValue.get(0).tryGetProperty("phaseShift");

                if (phaseShiftProperty != null && !phaseShiftProperty.isNull()) {
                    long phaseShiftNanos = LocalTime.parse(phaseShiftProperty.getText()).toNanoOfDay();
                    phaseShiftMinutes = Math.toIntExact(phaseShiftNanos / DateUtils.NANOS_PER_MINUTE);
                } else {
                    phaseShiftMinutes = 0;
                }
            }
        } else {
            phaseShiftMinutes = 0;
        }

        return phaseShiftMinutes;
    }

    /**
     * Builds one departmentSpecific entry per old department id, each with a null phaseShift, then
     * removes the old list. A missing or null old list is logged and yields an empty
     * departmentSpecific.
     */
    private void upgradeSlaveDepartmentIdsToDepartmentSpecific(@NotNull XMLValue replicationConfig) {
        List<XMLValue> departmentIds;
        {
            XMLValue departmentsOldProperty = replicationConfig.tryGetProperty("slaveDepartmentIds");
            if (departmentsOldProperty != null && !departmentsOldProperty.isNull()) {
                departmentIds = departmentsOldProperty.getCollectionValue();
            } else {
                LOG.warn.format("ReplicationConfig.slaveDepartmentIds is missing: %s", replicationConfig);
                departmentIds = new ArrayList<>();
            }
        }
        List<XMLValue> departmentSpecifics = new ArrayList<>();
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
     * Only each entry's departmentId survives, so any phaseShift is lost here unless the schedule
     * conversion has already folded it into the start times. A missing or null departmentSpecific
     * is logged and yields an empty id list.
     */
    private void downgradeDepartmentSpecificToSlaveDepartmentIds(@NotNull XMLValue replicationConfig) {
        List<XMLValue> departmentSpecifics;
        {
            XMLValue departmentsNewProperty = replicationConfig.tryGetProperty("departmentSpecific");
            if (departmentsNewProperty != null && !departmentsNewProperty.isNull()) {
                departmentSpecifics = departmentsNewProperty.getCollectionValue();
            } else {
                LOG.warn.format("ReplicationConfig.departmentSpecific is missing: %s", replicationConfig);
                departmentSpecifics = new ArrayList<>();
            }
        }
        List<XMLValue> departmentIds = new ArrayList<>();
        for (XMLValue departmentSpecific : departmentSpecifics) {
            XMLValue id = XMLValue.newEmptyValue("i");
            // getProperty requires every entry to carry a departmentId.
            id.setGuidValue(departmentSpecific.getProperty("departmentId").getGuidValue());
            departmentIds.add(id);
        }

        replicationConfig.getOrCreateProperty("slaveDepartmentIds").setCollectionValue(departmentIds);
        replicationConfig.tryDeleteProperty("departmentSpecific");
    }

    /**
     * Each step checks whether the new field is already present, so running this on a partly
     * upgraded schedule does not redo finished steps. It does, however, need the old field
     * wherever the new one is absent.
     */
    private void upgradeReplicationScheduleFields(@NotNull XMLValue replicationSchedule) {
        // rename SCHEDULE.runWhenODClosed -> SCHEDULE.runWhenSessionClosed
        if (replicationSchedule.tryGetProperty("runWhenSessionClosed") == null) {
            // getProperty requires runWhenODClosed to exist whenever runWhenSessionClosed is
            // absent.
            replicationSchedule.getProperty("runWhenODClosed").rename("runWhenSessionClosed");
        }

        // ensure SCHEDULE.runPeriodStart
        replicationSchedule.getOrCreateProperty("runPeriodStart", XMLValue::makeNull);

        // SCHEDULE.runPeriodInterval
        if (replicationSchedule.isPropertyNull("runPeriodInterval")) {
            // A null or missing runPeriodInterval is filled from replicationInterval in
            // milliseconds as time-of-day text. For example, 900000 ms becomes "00:15". An
            // interval of a day or more is outside LocalTime's range, and ofNanoOfDay throws
            // DateTimeException for it.
            XMLValue replicationInterval = replicationSchedule.tryGetProperty("replicationInterval");
            XMLValue runPeriodInterval = replicationSchedule.getOrCreateProperty("runPeriodInterval");
            if (replicationInterval != null && !replicationInterval.isNull()) {
                int millis = replicationInterval.getIntValue();
                runPeriodInterval.setText(LocalTime.ofNanoOfDay(millis * DateUtils.NANOS_PER_MILLI).toString());
            } else {
                runPeriodInterval.makeNull();
            }
        }
        // The old interval field is removed even when runPeriodInterval already existed.
        replicationSchedule.tryDeleteProperty("replicationInterval");

        // rename SCHEDULE.startUpTimeList -> SCHEDULE.runAtSpecifiedTimeList
        if (replicationSchedule.isPropertyNull("runAtSpecifiedTimeList")) {
            // startUpTimeList items hold full dates, and only their time of day is kept. If the
            // list is absent, an empty one is created and renamed.
            XMLValue property = replicationSchedule.getOrCreateProperty("startUpTimeList");
            for (XMLValue item : property.getCollectionValue()) {
                item.setText(DateUtils.toLocalDateTime(item.getDateValue()).toLocalTime().toString());
            }
            property.rename("runAtSpecifiedTimeList");
        }
    }

    /**
     * Reverses upgradeReplicationScheduleFields and also drops the runPeriodStart and
     * spreadInterval fields.
     */
    private void downgradeReplicationScheduleFields(@NotNull XMLValue replicationSchedule) {
        // rename SCHEDULE.runWhenSessionClosed -> SCHEDULE.runWhenODClosed
        if (replicationSchedule.tryGetProperty("runWhenODClosed") == null) {
            // getProperty requires runWhenSessionClosed to exist whenever runWhenODClosed is
            // absent.
            replicationSchedule.getProperty("runWhenSessionClosed").rename("runWhenODClosed");
        }

        // remove SCHEDULE.runPeriodStart
        replicationSchedule.deleteProperty("runPeriodStart");

        // SCHEDULE.replicationInterval
        if (replicationSchedule.isPropertyNull("replicationInterval")) {
            // runPeriodInterval text becomes whole milliseconds, so "00:15" gives 900000. A
            // missing or null interval becomes 0.
            XMLValue runPeriodInterval = replicationSchedule.tryGetProperty("runPeriodInterval");
            XMLValue replicationInterval = replicationSchedule.getOrCreateProperty("replicationInterval");
            if (runPeriodInterval != null && !runPeriodInterval.isNull()) {
                LocalTime interval = LocalTime.parse(runPeriodInterval.getText());
                int millis = Math.toIntExact(interval.toNanoOfDay() / DateUtils.NANOS_PER_MILLI);
                replicationInterval.setIntValue(millis);
            } else {
                replicationInterval.setIntValue(0);
            }
        }
        // The new interval field is removed even when replicationInterval already existed.
        replicationSchedule.tryDeleteProperty("runPeriodInterval");

        // rename SCHEDULE.runAtSpecifiedTimeList -> SCHEDULE.startUpTimeList
        if (replicationSchedule.isPropertyNull("startUpTimeList")) {
            // Each plain time is stored back as a full date by attaching it to the date from
            // DateTimeServerConstants.EXAMPLE_DATE.
            XMLValue property = replicationSchedule.getOrCreateProperty("runAtSpecifiedTimeList");
            for (XMLValue item : property.getCollectionValue()) {
                LocalTime time = LocalTime.parse(item.getText());
                item.setDateValue(DateUtils.toDate(
                        DateTimeServerConstants.EXAMPLE_DATE.getLocalDate().atTime(time)
                ));
            }
            property.rename("startUpTimeList");
        }

        // remove SCHEDULE.spreadInterval
        replicationSchedule.deleteProperty("spreadInterval");
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Identifier reported for this change, equal to the class's simple name.
        return "RefactorReplicationConfigScheduleAdapter";
    }
}
