/*
 * Periodically recomputes the replication health status of every chain department and writes it
 * into its SynchroEntity. check() runs in one transaction and makes three passes. First it walks
 * the department-specific parts of every non-deleted ReplicationConfig and records DISCONNECTED,
 * MISSED or SCHEDULE_MISSED per entity. Then it marks departments covered by no config as
 * SCHEDULE_MISSED. Last it pushes the collected status, or SUCCESS when none was collected, into
 * every SynchroEntity. isInSchedule decides MISSED by comparing the last sync time with the
 * deadlines that the schedule and allowedDelayMinutes imply.
 */
package resto.replication;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.chain.monitoring.SynchroEntityStatus;
import resto.chain.monitoring.dao.SyncroEntityDao;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.EntityManager;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class ChainScheduledReplicationsChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Grace period subtracted from the current time before any schedule deadline is computed, so a
     * replication late by less than this many minutes still counts as on time.
     */
    private int allowedDelayMinutes;

    public ChainScheduledReplicationsChecker(int allowedDelayMinutes) {
        this.allowedDelayMinutes = allowedDelayMinutes;
    }

    public ChainScheduledReplicationsChecker(RestoProperties restoProperties) {
        this(restoProperties.getReplicationAllowedDelayMinutes());
    }

    /**
     * Does nothing unless the runtime is started and this server is a chain. All reads and status
     * writes happen inside one transaction of the EntityManager.
     */
    public void check() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        final SyncroEntityDao dao = RestoServiceLocator.get(SyncroEntityDao.class);

        if (!runtimeManager.isStarted() || !ServerInstance.isChain())
            return;

        em.runTransacted(() -> {
            Map<SynchroEntity, SynchroEntityStatus> newStatuses = Maps.newHashMap();
            Set<DepartmentEntity> departmentsWithConfigs = Sets.newHashSet();

            // Entities missing from newStatuses at the end are set to SUCCESS, so every branch
            // that does not put a value here leaves the department as successful unless another
            // config sets it.
            for (final ReplicationConfig replicationConfig : em.getAllNotDeletedCopy(ReplicationConfig.class)) {
                for (final ReplicationConfigDepartmentSpecific specific : replicationConfig.getDepartmentSpecific()) {
                    final DepartmentEntity department = em.getStrict(DepartmentEntity.class, specific.getDepartmentId());

                    // Deleted departments are neither recorded in departmentsWithConfigs nor given
                    // a status here; the last pass marks their SynchroEntity deleted.
                    if (department.isDeleted()) continue;
                    departmentsWithConfigs.add(department);

                    SynchroEntity synchroEntity = dao.getOrCreateFor(department);
                    if (department.isRegistered()) {
                        // A department whose current status is a priority status gets no entry
                        // from this config, so its existing status is not checked against the
                        // schedule.
                        if (synchroEntity.getStatus().isPriorityStatus()) {
                            continue;
                        }

                        final ReplicationSchedule replicationSchedule = replicationConfig.getReplicationSchedule();
                        if (replicationSchedule != null) {
                            // A null last sync date makes isInSchedule return true, so a
                            // department that never synced through this config is not marked
                            // MISSED.
                            final Date lastSyncDate = replicationConfig.getLastSyncDateOf(synchroEntity);

                            if (!isInSchedule(replicationSchedule, specific, lastSyncDate)) {
                                // MISSED overwrites whatever another config of the same department
                                // put earlier.
                                newStatuses.put(synchroEntity, SynchroEntityStatus.MISSED);
                            }
                        } else if (!newStatuses.containsKey(synchroEntity)) { //Department has several replicationConfigs
                            // SCHEDULE_MISSED is only a fallback: it never replaces MISSED or
                            // DISCONNECTED that another config already recorded for this
                            // department.
                            newStatuses.put(synchroEntity, SynchroEntityStatus.SCHEDULE_MISSED);
                        }
                    } else {
                        // Unregistered departments are DISCONNECTED whatever their current status
                        // or schedule, and a later config may still overwrite this with MISSED.
                        newStatuses.put(synchroEntity, SynchroEntityStatus.DISCONNECTED);
                    }
                }
            }

            // Covers non-deleted departments that no config mentioned, including ones whose only
            // configs are deleted.
            for (DepartmentEntity department : em.getAll(DepartmentEntity.class)) {
                if (!department.isDeleted() && !departmentsWithConfigs.contains(department)) {
                    SynchroEntity synchroEntity = dao.getOrCreateFor(department);
                    newStatuses.put(synchroEntity, SynchroEntityStatus.SCHEDULE_MISSED);
                }
            }

            // Iterates over a list copied from getAll, so the loop works on a fixed set of
            // entities while each of them is modified.
            for (final SynchroEntity synchroEntity : Lists.newArrayList(em.getAll(SynchroEntity.class))) {
                if (!synchroEntity.getDepartment().isDeleted()) {
                    final SynchroEntityStatus status = newStatuses.get(synchroEntity);
                    // The status goes through tryReplaceStatus instead of a plain setter, so that
                    // method decides whether it is applied. An entity of a live department is also
                    // undeleted here.
                    synchroEntity.tryReplaceStatus(status == null ? SynchroEntityStatus.SUCCESS : status);
                    synchroEntity.setDeleted(false);
                } else {
                    synchroEntity.markDeleted();
                }
            }
        });
    }

    /**
     * Returns false when at least one deadline implied by the schedule is later than the last
     * replication. With no last date, or with no schedule option producing a deadline, the list is
     * empty and the result is true.
     */
    private boolean isInSchedule(@NotNull ReplicationSchedule replicationSchedule,
                                 @Nullable ReplicationConfigDepartmentSpecific departmentSpecific,
                                 @Nullable Date lastReplicationDate) {
        if (lastReplicationDate != null) {

            // Время в следующий раз, когда должна выполниться репликация, с учётом настроек и разрешённой задержки
            final List<LocalDateTime> estimatedReplicationDates = Lists.newArrayList();

            // Example: allowedDelayMinutes 30 and now 12:00 give nowDelayed 11:30, the reference
            // point for every deadline below.
            final LocalDateTime nowDelayed = LocalDateTime.now().minusMinutes(allowedDelayMinutes);

            // A run-on-session-close schedule requires a replication within the last day. With
            // nowDelayed 11:30, a last sync before 11:30 yesterday fails the check.
            if (replicationSchedule.isRunWhenSessionClosed()) {
                // Должно быть с дату попытки репликации, которая последней была "вчера"
                estimatedReplicationDates.add(nowDelayed.minusDays(1));
            }
            // The period interval is a LocalTime read as a duration through toNanoOfDay. An
            // interval of 02:00 with nowDelayed 11:30 gives a deadline of 09:30, so a last sync at
            // 10:00 passes and one at 09:00 fails.
            final LocalTime periodInterval = replicationSchedule.getRunPeriodInterval();
            if (replicationSchedule.isRunPeriodically() && periodInterval != null) {
                // Должно быть с дату попытки репликации, которая последней была не раньше интервала до текущего времени
                estimatedReplicationDates.add(nowDelayed.minusNanos(periodInterval.toNanoOfDay()));
            }
            if (replicationSchedule.isRunAtSpecifiedTime()) {
                // Должно быть с дату попытки репликации, которая последней была не раньше последнего заданного времени
                final LocalDateTime lastSpecifiedStartTime = replicationSchedule.calcLastSpecifiedStartTime(
                        nowDelayed,
                        departmentSpecific
                );
                // calcLastSpecifiedStartTime may return null, for example when it finds no
                // matching start time, and then this option adds no deadline.
                if (lastSpecifiedStartTime != null)
                    estimatedReplicationDates.add(lastSpecifiedStartTime);
            }

            LocalDateTime lastReplicationDateTime = DateUtils.toLocalDateTime(lastReplicationDate);

            for (LocalDateTime estimatedReplicationDate : estimatedReplicationDates) {
                // A deadline equal to the last sync time still counts as met, since only a
                // strictly later deadline fails.
                if (estimatedReplicationDate.compareTo(lastReplicationDateTime) > 0)
                    return false;
            }
        }

        return true;
    }

    public int getAllowedDelayMinutes() {
        return allowedDelayMinutes;
    }

    public void setAllowedDelayMinutes(int allowedDelayMinutes) {
        this.allowedDelayMinutes = allowedDelayMinutes;
    }

}
