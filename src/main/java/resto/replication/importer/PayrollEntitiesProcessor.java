/*
 * After a replication batch completes, recalculates payroll for the schedule items, attendance
 * entries, penalty overrides and session-close events that were saved or updated in it. Imported
 * entities are first replaced by the instances the entity manager holds. They are then processed
 * in a fixed order: overrides are linked to their schedule items, schedule items are recalculated,
 * attendance entries are handled, and overrides whose items were not recalculated trigger a
 * recalculation of their own. Any runtime exception or error is rethrown after details about the
 * entity being processed are attached.
 */
package resto.replication.importer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PenaltyOverride;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.sales.CloseSessionEvent;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.DataProcessorUtil;
import resto.utils.log4j.RestoLogger;

public class PayrollEntitiesProcessor implements ReplicationPostprocessor {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	private final PayrollCalculation payrollCalculation;
	private final EntityManager em;

	protected PayrollEntitiesProcessor(EntityManager em, PayrollCalculation payrollCalculation) {
		this.em = em;
		this.payrollCalculation = payrollCalculation;
	}

	@Override
	public void afterReplicationCompleted(@NotNull PreparedImportData importData, @NotNull ReplicationContext replicationContext) {
        if (LOG.isTraceEnabled()) {
			LOG.trace("Payroll recalculation on replication started");
		}
		// Holds the entity currently being handled so a failure can be reported against it. It is
		// reassigned before every step.
		CachedEntity currentName = null;
		try {
			Collection<EmployeeScheduleItem> scheduleItems = new HashSet<EmployeeScheduleItem>();
			Collection<EmployeeAttendanceEntry> attendanceEntries = new HashSet<EmployeeAttendanceEntry>();
			Collection<EmployeeAttendanceEntry> undoAttendanceEntries = new HashSet<EmployeeAttendanceEntry>();
			Collection<CloseSessionEvent> closeSessionEvents = new HashSet<CloseSessionEvent>();
			// The map is keyed by schedule item id, so when several overrides in the batch point
			// at the same item, only the last one seen is kept.
			Map<Guid, PenaltyOverride> penaltyOverrideMap = new HashMap<Guid, PenaltyOverride>();
			for (Map.Entry<CachedEntity, EntityImportAction> entityAndAction : importData.getEntitiesActions().entrySet()) {
				// Deletions and other actions are ignored, and only saved or updated entities take
				// part in recalculation.
				if (entityAndAction.getValue() != EntityImportAction.SAVE_OR_UPDATE) {
					continue;
				}
				CachedEntity entity = entityAndAction.getKey();
				if (entity instanceof EmployeeScheduleItem) {
					collectFromEntityManager(EmployeeScheduleItem.class, scheduleItems, (EmployeeScheduleItem) entity);
				} else if (entity instanceof EmployeeAttendanceEntry) {
					collectFromEntityManager(EmployeeAttendanceEntry.class,
							((EmployeeAttendanceEntry) entity).isConfirmed() ? attendanceEntries : undoAttendanceEntries, (EmployeeAttendanceEntry) entity);
				} else if (entity instanceof PenaltyOverride) {
					PenaltyOverride penaltyOverride = em.get(PenaltyOverride.class, entity.getId());
					if (penaltyOverride != null) {
						penaltyOverrideMap.put(penaltyOverride.getScheduleItemId(), penaltyOverride);
					} else {
						LOG.error.format("Entity should participate in payroll recalculation, but was not found in entity manager [id = %s]", entity
								.getId());
					}
				} else if (entity instanceof CloseSessionEvent) {
					collectFromEntityManager(CloseSessionEvent.class, closeSessionEvents, (CloseSessionEvent) entity);
				}
			}

			// первым делом, привязываем обходные данных к схемам
			for (PenaltyOverride penaltyOverride : penaltyOverrideMap.values()) {
				currentName = penaltyOverride;
				EmployeeScheduleItem scheduleItem = em.get(EmployeeScheduleItem.class, penaltyOverride.getScheduleItemId());
				if (scheduleItem != null) {
					currentName = scheduleItem;
					scheduleItem.setPenaltyOverrideId(penaltyOverride.getId());
					scheduleItem.mergeSaveOrUpdate();
				}
			}

			// теперь выплачиваем/пересчитываем смены, исключая эти данные из последующих вызововов
			for (EmployeeScheduleItem scheduleItem : scheduleItems) {
				currentName = scheduleItem;
				Collection<EmployeeAttendanceEntry> paidAttendances = payrollCalculation.processUpdatedScheduleItem(scheduleItem,
						TerminalSessionImpl.getOpDate(), false);
				// Attendance entries already paid as part of this schedule item are removed, so
				// the later loops do not process them a second time.
				attendanceEntries.removeAll(paidAttendances);
				undoAttendanceEntries.removeAll(paidAttendances);
				// Dropping the override for this item avoids a second recalculation in the last
				// loop, because the item was just recalculated.
				penaltyOverrideMap.remove(scheduleItem.getId());
			}

			// теперь снимаем с неактивных смен выплаты и возвраты на них
			for (EmployeeAttendanceEntry undoAttendanceEntry : undoAttendanceEntries) {
				currentName = undoAttendanceEntry;
				payrollCalculation.undoProcessAttendanceEntry(undoAttendanceEntry, TerminalSessionImpl.getOpDate(), false);
			}

			// обрабатываем оставшиеся новые записи о посещении
			for (EmployeeAttendanceEntry attendanceEntry : attendanceEntries) {
				currentName = attendanceEntry;
				payrollCalculation.processNewAttendanceEntry(attendanceEntry);
			}

			// теперь пересчитываем изменения в обходных записях
			for (PenaltyOverride penaltyOverride : penaltyOverrideMap.values()) {
				currentName = penaltyOverride;
				Guid scheduleItemId = penaltyOverride.getScheduleItemId();
				EmployeeScheduleItem scheduleItem = em.get(EmployeeScheduleItem.class, scheduleItemId);
				currentName = scheduleItem;
				if (scheduleItem != null) {
					payrollCalculation.processUpdatedScheduleItem(scheduleItem, TerminalSessionImpl.getOpDate(), false);
				} else {
					LOG.error.format("Auto penalty settings were changed for schedule item [%s], but the item was not found on server",
							scheduleItemId);
				}
			}
		} catch (RuntimeException | Error e) {
			DataProcessorUtil.addSuppressedDetails(e, currentName, this, "afterReplicationCompleted");
			throw e;
		}
	}

	/**
	 * Adds the entity manager's instance for the entity's id rather than the imported object, so
	 * later steps work on the stored state. An id that is not found is logged and left out.
	 */
	private <T extends CachedEntity> void collectFromEntityManager(Class<T> entityClass, Collection<T> entities, T entity) {
		T savedEntity = em.get(entityClass, entity.getId());
		if (savedEntity != null) {
			entities.add(savedEntity);
		} else {
			LOG.error.format("Entity should participate in payroll recalculation, but was not found in entity manager [id = %s]", entity.getId());
		}
	}
}
