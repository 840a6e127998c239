/*
 * Keeps the latest exchange state of each terminal in an in-memory map and writes it to the
 * database in batches. It also reads stored upgrade states and the server upgrade settings.
 * initialize loads the stored exchange states into the map once, and from then on execute copies
 * the map and saves every entry in one transaction. fireImportResult and fireEntitiesUpdate update
 * the calling session's terminal entry under stateLock, creating the entry if it is absent. An
 * import result that turns an error on or off is saved at once instead of waiting for the next
 * batch.
 */
package resto.front.upgrade.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.config.ServerComponent;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.devices.Terminal;
import resto.front.upgrade.report.TerminalExchangeState;
import resto.front.upgrade.report.TerminalUpgradeState;
import resto.front.upgrade.settings.ServerUpgradeSettings;
import resto.front.upgrade.settings.ServerUpgradeState;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.rpc.NotTransacted;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;
import resto.utils.deadlock.DeadlockManager;
import resto.utils.deadlock.LockObject;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Поиск, хранение, сохранение состояний терминалов,
 * результатов их экспортов и импортов шины данных,
 * общих настроек апгрейда.
 */
public class TerminalStateManager extends TrackedScheduledJob implements ServerComponent {
	
	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Index keyed by terminal and queried with getUniqueElement; saveState uses it to find the
	 * stored row for a terminal before merging a new one.
	 */
	private final DefaultIndexedView<TerminalExchangeState, Terminal, Guid, Guid> indexTerminalExchangeStateUnique = new DefaultIndexedView<>(
			"TerminalExchangeState_unique",
			TerminalExchangeState::getTerminal,
			IndexHashingStrategy.IDENTITY, Predicates.alwaysTrue(),
			Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
			Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
			true);
	
	/**
	 * The same kind of terminal lookup for upgrade states; only getTerminalUpgradeState reads it.
	 */
	private final DefaultIndexedView<TerminalUpgradeState, Terminal, Guid, Guid> indexTerminalUpgradeStateUnique = new DefaultIndexedView<>(
			"TerminalUpgradeState_unique",
			TerminalUpgradeState::getTerminal,
			IndexHashingStrategy.IDENTITY, Predicates.alwaysTrue(),
			Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
			Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
			true);

	/**
	 * Monitor for every access to liveExchangeStates, registered with DeadlockManager under a name
	 * built from the class name.
	 */
	private final StateLock stateLock = DeadlockManager.INSTANCE.register(
			TerminalStateManager.class.getSimpleName() + ".stateLock",
			new StateLock());

	// состояния терминалов для быстрого доступа и записи, по мере их получения
	@GuardedBy("stateLock")
	private final Map<Terminal, TerminalExchangeState> liveExchangeStates = new HashMap<>();

	/**
	 * Stays false until initialize runs, and execute does nothing while it is false.
	 */
	private final AtomicBoolean initialized = new AtomicBoolean(false);
	
	private final AbstractMemoryEntityManager em;

	/**
	 * Both indexes are attached to the entity manager here, before any lookup can go through them.
	 */
	public TerminalStateManager(@NotNull AbstractMemoryEntityManager entityManager,
								@NotNull BackgroundTaskTracker backgroundTaskTracker) {
		super(backgroundTaskTracker);
		this.em = entityManager;
		entityManager.addIndexedView(TerminalExchangeState.class, indexTerminalExchangeStateUnique);
		entityManager.addIndexedView(TerminalUpgradeState.class, indexTerminalUpgradeStateUnique);
	}

	@Override
	public void initialize() {
		initialized.set(true);

		// All stored states are read inside one transaction, and the map keeps the deepClone
		// results rather than the entity manager's instances.
		Collection<TerminalExchangeState> init = em.callTransacted(()
				-> XMLConverter.INSTANCE.deepCloneParallel(em.getAll(TerminalExchangeState.class), false));

		synchronized (stateLock) {
			// Maps.uniqueIndex throws if two stored states share a terminal or a terminal is null.
			// putAll replaces any entry already created for the same terminal.
			liveExchangeStates.putAll(Maps.uniqueIndex(init, TerminalExchangeState::getTerminal));
		}
	}

	public void execute() {
		if (initialized.get()) {
			saveStates();
		}
	}

	// Сохранение изменений состояния в БД
	@NotTransacted
	public void saveStates() {
		// Only the copy is made under the lock, so the fire methods wait for the clone and not for
		// the database write.
		Map<Terminal, TerminalExchangeState> init;

		synchronized (stateLock) {
			init = Maps.newHashMap(Maps.transformValues(liveExchangeStates, state -> XMLConverter.INSTANCE.deepClone(state, false)));
			LOG.debug.format("Saving exchange states of terminals: %d", liveExchangeStates.size());
		}

		// Every entry is written in a single transaction. Changes made after the snapshot are
		// picked up by the next call.
		em.runTransacted(() -> init.forEach(this::saveState));
	}

	@Transactional
	private void saveState(@NotNull Terminal terminal, @NotNull TerminalExchangeState newState) {
		// The database may already hold a state for this terminal under another id. For example,
		// it can hold id A while the live state uses id B, created with Guid.next(). In that case
		// A is deleted and B is merged, so one row per terminal remains.
		TerminalExchangeState oldState = indexTerminalExchangeStateUnique.getUniqueElement(terminal);

		if (oldState != null && !Objects.equals(oldState.getId(), newState.getId())) {
			LOG.info.format("Deleting obsolete state: %s", oldState);
			oldState.delete();
		}

		em.mergeSaveOrUpdate(newState);
	}

	@NotTransacted
	public void fireImportResult(@Nullable Throwable throwable, @Nullable Integer pendingItemsCount) {
		// The terminal and the operation time both come from the current terminal session.
		final Terminal terminal = TerminalSessionImpl.get().getTerminal();
		final LocalDateTime opTime = DateUtils.toLocalDateTime(TerminalSessionImpl.getOpDate());
		final TerminalExchangeState liveStateClone;

		synchronized (stateLock) {
			TerminalExchangeState liveState = liveExchangeStates.computeIfAbsent(terminal, t -> new TerminalExchangeState(Guid.next(), t));

			// True only when the error status flips. A new error means false ^ true. An error
			// followed by success means true ^ false. Two errors in a row, or two successes, give
			// false and wait for the periodic save.
			boolean saveNow = (throwable == null) ^ (liveState.getQueueImportErrorMessage() == null);

			// The success date is set only on success, so it keeps the last good import while
			// errors repeat.
			if (throwable == null) {
				liveState.setQueueImportErrorMessage(null);
				liveState.setQueueImportErrorStacktrace(null);
				liveState.setQueueImportSuccessDate(opTime);
			} else {
				// When a wrapper is present in MDC, it gives a cut-off stack trace. Otherwise the
				// throwable is formatted in short form.
				StacktraceWrapperException stacktraceWrapper = MdcUtils.getStacktraceWrapper();
				String stacktrace = (stacktraceWrapper == null) ?
						RestoException.formatStackTraceShort(throwable, null) :
						StacktraceWrapperException.formatCutOffStacktraceLn(stacktraceWrapper, throwable);

				liveState.setQueueImportErrorMessage(RestoException.getAllCausesMessage("\n", throwable));
				liveState.setQueueImportErrorStacktrace(stacktrace);
			}

			// These fields change on every import result, whether it failed or succeeded.
			liveState.setQueuePendingCount(pendingItemsCount);
			liveState.setQueueImportLastDate(opTime);
			liveState.setLastActivityDate(opTime);
			liveState.setTerminalVersion(TerminalSessionImpl.get().getClientVersion());

			// сразу сохраняем только при появлении или исчезновении ошибки импорта
			liveStateClone = saveNow ? XMLConverter.INSTANCE.deepClone(liveState, false) : null;
		}

		// The clone is saved outside the lock in its own transaction. The live entry itself will
		// also be written by the next saveStates.
		if (liveStateClone != null) {
			LOG.debug.format("Forced saving exchange state of a terminal (handling import error): %s", terminal);
			em.runTransacted(() -> saveState(terminal, liveStateClone));
		}
	}

	@NotTransacted
	public void fireEntitiesUpdate(int revisionFrom) {
		final Terminal terminal = TerminalSessionImpl.get().getTerminal();

		// Null and anonymous terminals return early and never get a map entry.
		if (terminal == null) {
			LOG.debug.format("Entities update request from null terminal ignored: revision %d", revisionFrom);
			return;
		}
		if (terminal.isAnonymous()) {
			LOG.debug.format("Anonymous terminals state is not tracked: revision %d, terminal %s", revisionFrom, terminal);
			return ;
		}

		final LocalDateTime opTime = DateUtils.toLocalDateTime(TerminalSessionImpl.getOpDate());

		synchronized (stateLock) {
			TerminalExchangeState liveState = liveExchangeStates.computeIfAbsent(terminal, t -> new TerminalExchangeState(Guid.next(), t));
			// revisionFrom is stored as the terminal's entities update revision, and the operation
			// time is stored with it.
			liveState.setEntitiesUpdateRevision(revisionFrom);
			liveState.setEntitiesUpdateDate(opTime);
			liveState.setLastActivityDate(opTime);
			liveState.setTerminalVersion(TerminalSessionImpl.get().getClientVersion());
		}
	}

	/**
	 * Both getters fetch the single row stored under a predefined id.
	 */
	public @NotNull ServerUpgradeState getState() {
		return em.getStrict(ServerUpgradeState.class, PredefinedGuids.SERVER_UPGRADE_STATE.getId());
	}

	public @NotNull ServerUpgradeSettings getSettings() {
		return em.getStrict(ServerUpgradeSettings.class, PredefinedGuids.SERVER_UPGRADE_SETTINGS.getId());
	}

	/**
	 * Находит и возвращает сохраненное в БД состояние обмена данными с терминалом.
	 * Актуальность данных не гарантируется: текущее состояние хранится в памяти
	 * и сохраняется в БД не сразу.
	 * <p><b>Используйте с осторожностью!</b>
	 *
	 * @param terminal The Terminal to find.
	 * @return A TerminalExchangeState object or NULL if there's no such state.
	 */
	@Deprecated
	public @Nullable TerminalExchangeState getTerminalExchangeStateSaved(@NotNull Terminal terminal) {
		// Reads the database copy through the index, so it can lag behind the live map until the
		// next save.
		return indexTerminalExchangeStateUnique.getUniqueElement(terminal);
	}

	/**
	 * Возвращает глубокую копию текущего состояния обмена данными с терминалом.
	 * Данные всегда инициализированы и актуальны, т.к. используется in-memory кэширование.
	 *
	 * @param terminal Терминал.
	 * @return Глубокая копия состояния обмена.
	 */
	@NotTransacted
	public @NotNull TerminalExchangeState getTerminalExchangeStateLiveCopy(@NotNull Terminal terminal) {
		synchronized (stateLock) {
			// A missing entry is created and kept in the map, so later calls return the same id.
			TerminalExchangeState newState = liveExchangeStates.computeIfAbsent(terminal,
					t -> new TerminalExchangeState(Guid.next(), terminal));

			// The caller gets the clone, and changes to it do not touch the map entry.
			newState = XMLConverter.INSTANCE.deepClone(newState, false);

			return newState;
		}
	}
	
	/**
	 * Upgrade states have no in-memory cache and come straight from the index.
	 */
	public @Nullable TerminalUpgradeState getTerminalUpgradeState(@NotNull Terminal terminal) {
		return indexTerminalUpgradeStateUnique.getUniqueElement(terminal);
	}

	/**
	 * Empty class used only as the monitor object for stateLock.
	 */
	private static class StateLock implements LockObject {}
}
