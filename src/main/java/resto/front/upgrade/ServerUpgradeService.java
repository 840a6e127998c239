/*
 * Takes admin commands and terminal reports about the automatic server/client upgrade and moves
 * the upgrade status from one stage to the next. Terminals send their TerminalUpgradeState through
 * updateTerminalUpgradeState. buildUpgradeReportImpl combines those states with exchange activity
 * into per-terminal items and counts. switchToNextStageIfReady checks those counts against the
 * quorum and maintenance window in the settings. It can advance FOREGROUND to LOCK and then
 * LOCK_SHUTDOWN, fall back to BACKGROUND once the window has passed, or return to IDLE when the
 * running version matches the target. State and settings are shared through TerminalStateManager,
 * and every time check uses the operation date from TerminalSessionImpl.
 */
package resto.front.upgrade;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.Version;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.devices.Terminal;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.front.upgrade.report.ServerUpgradeReport;
import resto.front.upgrade.report.ServerUpgradeReportItem;
import resto.front.upgrade.report.TerminalCountsInfo;
import resto.front.upgrade.report.TerminalExchangeState;
import resto.front.upgrade.report.TerminalUpgradeState;
import resto.front.upgrade.settings.ServerUpgradeSettings;
import resto.front.upgrade.settings.ServerUpgradeState;
import resto.front.upgrade.settings.ServerUpgradeStatus;
import resto.index.IntervalCriteria;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис управления процессом апгрейда серверов/клиентов. Обеспечивает обработку команд
 * от админки и перевод процесса апгрейда с одной стадии на другую (см. {@link #switchToNextStageIfReady()}).
 */
@RemoteService(name="serverUpgrade")
public class ServerUpgradeService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Метод предназначен только для админки. */
    @ApiVisibleMethod
    @Op
    public static void updateUpgradeSettings(@Arg("state") final @NotNull ByValue<ServerUpgradeState> state,
                                             @Arg("settings") final @NotNull ByValue<ServerUpgradeSettings> settings) {
        // The permission check runs before anything is read or logged, so a caller without
        // administration access changes nothing.
        PermissionHelper.checkPermission(Permission.CAN_ACCESS_ADMINISTRATION);

        // The stored entity is read before updateEntity runs, so the log shows the old state next
        // to the incoming status.
        ServerUpgradeState stateRef = EntityUtil.getOriginalEntity(state);
        LOG.warn.format("Updating upgrade state %s: new status: %s", stateRef, state.value().getStatus());

        ServerUpgradeSettings settingsRef = EntityUtil.getOriginalEntity(settings);
        LOG.warn.format("Updating upgrade settings: old %s -> new %s", settingsRef, settings.value());

        // State and settings are updated one after the other in this call, so a new status and its
        // settings arrive together.
        EntityUtil.updateEntity(state);
        EntityUtil.updateEntity(settings);
    }

    /** Метод предназначен только для отправки отчета с рабочего места в адрес сервера и не предназначен для ручного вызова пользователем. */
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @Op
    public static void updateTerminalUpgradeState(@Arg("state") final @NotNull TerminalUpgradeState state) {
        // A terminal may only report its own state; a report naming any other terminal is rejected
        // before anything is read or deleted.
        final Terminal currentTerminal = TerminalSessionImpl.get().getTerminal();
        if (!Objects.equals(currentTerminal, state.getTerminal())) {
            throw RestoException.format("Terminal tried to update another terminal state: %s, %s", currentTerminal, state);
        }

        final TerminalStateManager tsm = RestoServiceLocator.get(TerminalStateManager.class);
        // Only one upgrade state per terminal is kept. A stored state with a different id is
        // deleted before the new one is saved, while a state with the same id is simply merged.
        final TerminalUpgradeState prev = tsm.getTerminalUpgradeState(state.getTerminal());
        if (prev != null && !Objects.equals(prev.getId(), state.getId())) {
            LOG.info.format("Deleting obsolete state: %s", prev);
            prev.delete();
        }
        // The received date comes from the server's operation date, not from the terminal, so the
        // report's timestamps share one clock.
        state.setDateReceived(DateUtils.toLocalDateTime(TerminalSessionImpl.getOpDate()));

        LOG.debug.format("Terminal state reported: %s", state);

        state.mergeSaveOrUpdate();
    }

    /**
     * Метод предназначен только для админки и возвращает статистику по апгрейду.
     * Перед построением отчета пытается перейти к следующей стадии и сохраняет состояния терминалов
     * (см. {@link TerminalStateManager#saveStates()}), чтобы актуализировать данные в БД.
     */
    @ApiVisibleMethod
    @Op
    public static @NotNull ServerUpgradeReport buildUpgradeReport() {
        PermissionHelper.checkPermission(Permission.CAN_ACCESS_ADMINISTRATION);

        // The stage switch runs first. buildUpgradeReportImpl then re-reads the state, so the
        // returned report already shows any status this call has just set.
        switchToNextStageIfReady();

        // Terminal states are saved so the database matches what the report is built from.
        RestoServiceLocator.get(TerminalStateManager.class).saveStates();

        return buildUpgradeReportImpl();
    }

    /**
     * Центральный метод процесса автоматической установки обновлений серверов/клиентов. Если метод вернул истину --
     * значит статус процесса апгрейда был изменен.
     */
    @Transactional
    public static boolean switchToNextStageIfReady() {
        final TerminalStateManager tsm = RestoServiceLocator.get(TerminalStateManager.class);
        final ServerUpgradeState origState = tsm.getState();
        final ServerUpgradeSettings settings = tsm.getSettings();

        // Если обновлять систему не нужно, то никакие дополнительные проверки не нужны.
        if (settings.getTargetVersion() == null) {
            // With no target version there is nothing to upgrade, and the status is left as it is,
            // whatever it is.
            return false;
        }

        // Проверка того, что апгрейд прошел успешно.
        // В этом случае нужно вернуть сервер в стабильное состояние -- даже если мы сейчас не в интервале обслуживания.
        if (settings.isTargetVersionMatches(Version.getCurrentVersion())) {
            // The upgrade counts as finished when the running version matches the target. This
            // returns to IDLE even outside the maintenance window, and returns true only if the
            // status actually changed.
            if (origState.getStatus() != ServerUpgradeStatus.IDLE) {
                LOG.warn.format("Server upgrade successful, returning to %s", ServerUpgradeStatus.IDLE);
                origState.setStatus(ServerUpgradeStatus.IDLE);
                return true;
            } else {
                return false;
            }
        }

        // All later time checks use the operation date rather than the wall clock, the same date
        // buildUpgradeReportImpl uses for its thresholds.
        final LocalDateTime now = DateUtils.toLocalDateTime(TerminalSessionImpl.getOpDate());
        final IntervalCriteria<LocalDateTime> maintenanceInterval = IntervalCriteria.betweenIncludingLower(settings.getDateTimeFrom(), settings.getDateTimeTo());
        // With no end date set, tooLate is always false, so the fallback to BACKGROUND never
        // happens.
        final boolean tooLate = settings.getDateTimeTo() != null && now.isAfter(settings.getDateTimeTo());

        // Once the window has ended, any status at or past FOREGROUND is dropped to BACKGROUND
        // before any quorum is counted.
        if (origState.getStatus().isGreaterOrEquals(ServerUpgradeStatus.FOREGROUND) && tooLate) {
            LOG.warn.format("It is too late to upgrade: maintenance interval expired: %tF %<tT not in %s; switching from %s to %s",
                            now, maintenanceInterval, origState.getStatus(), ServerUpgradeStatus.BACKGROUND);
            origState.setStatus(ServerUpgradeStatus.BACKGROUND);
            return true;
        }

        // Counts are rebuilt from scratch on every call; nothing from an earlier run is cached.
        final ServerUpgradeReport report = buildUpgradeReportImpl();
        final boolean maintenanceNow = IntervalCriteria.contains(maintenanceInterval, now);
        final int quorumPercent = settings.getQuorumPercentCommon();

        // Переход к следующей стадии выполняется, когда доля готовых активных терминалов достигает порога (quorumPercent)
        // и текущее время попадает в интервал обслуживания. Подсчет результатов осуществляется каждый раз заново.

        switch (report.getStatus()) {
            case IDLE:
                return false;
            case FOREGROUND: {
                // Готовыми считаются терминалы, готовые к автоматическому апгрейду или уже заблокированные для него.
                int total = report.getTotalCount().getRecentlyActive();
                int targetReady = report.getTotalCount().getReadyForAutoUpgrade()
                        + report.getTotalCount().getLockedForAutoUpgrade();
                // Integer division rounds down. For example, 7 ready of 9 active gives 700 / 9 =
                // 77, which fails a quorum of 78. The check total > 0 both prevents division by
                // zero and blocks the switch when no terminal is active.
                if (total > 0 && ((100 * targetReady) / total) >= quorumPercent && maintenanceNow) {
                    LOG.warn.format("Switching to next stage '%s': %d of %d, %d%% terminals ready (%d%% required)", ServerUpgradeStatus.LOCK, targetReady, total, ((100 * targetReady) / total), quorumPercent);
                    origState.setStatus(ServerUpgradeStatus.LOCK);
                    return true;
                }

                return false;
            }
            case LOCK: {
                // Готовыми считаются только терминалы, заблокированные для автоматического апгрейда.
                int total = report.getTotalCount().getRecentlyActive();
                // Terminals only ready for auto upgrade no longer count here. All of the quorum
                // must come from locked terminals.
                int targetReady = report.getTotalCount().getLockedForAutoUpgrade();
                if (total > 0 && ((100 * targetReady) / total) >= quorumPercent && maintenanceNow) {
                    LOG.warn.format("Switching to next stage '%s': %d of %d, %d%% terminals ready (%d%% required)", ServerUpgradeStatus.LOCK_SHUTDOWN, targetReady, total, ((100 * targetReady) / total), quorumPercent);
                    origState.setStatus(ServerUpgradeStatus.LOCK_SHUTDOWN);
                    return true;
                }

                return false;
            }
            // LOCK_SHUTDOWN and BACKGROUND are not advanced by this method; only the success and
            // too-late branches above change them.
            case LOCK_SHUTDOWN:
                return false;
            case BACKGROUND:
                return false;
            default:
                // A status not listed here is treated as a hard error rather than ignored.
                throw RestoException.format("Unexpected state '%s': %s", report.getStatus(), report);
        }
    }

    /**
     * Сводит состояния терминалов в отчет о готовности к апгрейду.
     */
    private static @NotNull ServerUpgradeReport buildUpgradeReportImpl() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final TerminalStateManager tsm = RestoServiceLocator.get(TerminalStateManager.class);

        final ServerUpgradeState state = tsm.getState();
        final ServerUpgradeSettings settings = tsm.getSettings();

        final LocalDateTime dateNow = DateUtils.toLocalDateTime(TerminalSessionImpl.getOpDate());
        final LocalDateTime dateQuorum;
        // A value of zero turns the offline filter off: MIN_DATE makes every terminal with any
        // activity date count as active.
        if (settings.getQuorumIgnoreOfflineDays() == 0) {
            dateQuorum = DateUtils.toLocalDateTime(DateUtils.MIN_DATE);
        } else if (settings.getDateTimeFrom() == null) {
            dateQuorum = dateNow.minusDays(settings.getQuorumIgnoreOfflineDays());
        } else {
            // Если задано начало интервала обслуживания, то отсчет ведется от него.
            dateQuorum = settings.getDateTimeFrom().minusDays(settings.getQuorumIgnoreOfflineDays());
        }
        // Example: 300 seconds means a terminal counts as online only if it was active in the last
        // five minutes; zero makes any activity date count.
        final LocalDateTime dateOnline = (settings.getQuorumRequireOnlineSeconds() == 0)
                ? DateUtils.toLocalDateTime(DateUtils.MIN_DATE)
                : dateNow.minusSeconds(settings.getQuorumRequireOnlineSeconds());

        final List<Terminal> allTerminals = em.getAllCopy(Terminal.class);
        // Anonymous terminals are removed before counting, so they add neither to the total nor to
        // the quorum.
        allTerminals.removeIf(Terminal::isAnonymous);
        allTerminals.sort(Terminal.ORDERING_BY_TYPE_NAME_ID);

        final TerminalCountsInfo countsInfo = new TerminalCountsInfo();
        final List<ServerUpgradeReportItem> terminalItems = new ArrayList<>();

        for (final Terminal terminal : allTerminals) {
            // Every listed terminal adds to the total count, but only active ones add to the
            // quorum denominator used by switchToNextStageIfReady.
            countsInfo.incTotal();

            final TerminalExchangeState exchangeState = tsm.getTerminalExchangeStateLiveCopy(terminal);
            final TerminalUpgradeState upgradeState = tsm.getTerminalUpgradeState(terminal);

            final LocalDateTime activityDate = exchangeState.getLastActivityDate();
            // compareTo <= 0 means the activity date is at or after the threshold. A terminal with
            // no activity date is neither active nor online.
            final boolean active = activityDate != null && dateQuorum.compareTo(activityDate) <= 0;
            final boolean online = activityDate != null && dateOnline.compareTo(activityDate) <= 0;
            // Состояние терминала учитывается, только если оно относится к текущей ревизии настроек и целевой версии.
            boolean valid = false;
            if (active) {
                countsInfo.incRecentlyActive();
                // An active terminal adds to the ready or locked counts only if it is also online
                // and has reported a target version.
                if (settings.getTargetVersion() != null && online && upgradeState != null && upgradeState.getTargetVersion() != null) {
                    final Version clientTargetVersion = Version.fromLongDescription(upgradeState.getTargetVersion());
                    // The terminal's state must match the current settings revision and the target
                    // version. A stale report from an earlier revision is ignored but still shown
                    // in the item.
                    if (upgradeState.getRevisionSettings() == settings.getRevision() && settings.isTargetVersionMatches(clientTargetVersion)) {
                        valid = true;
                        // NOT_READY and READY_FOR_MANUAL mark the state valid but add to no count;
                        // an unknown status throws.
                        switch (upgradeState.getStatus()) {
                            case NOT_READY:
                            case READY_FOR_MANUAL:
                                break;
                            case READY_FOR_AUTO:
                                countsInfo.incReadyForAutoUpgrade();
                                break;
                            case LOCKED_FOR_AUTO:
                                countsInfo.incLockedForAutoUpgrade();
                                break;
                            default:
                                throw RestoException.format("Unexpected status '%s' of %s", upgradeState.getStatus(), upgradeState);
                        }
                    }
                }
            }

            // The item flag needs both online and valid, so it marks exactly the terminals whose
            // state could count toward the quorum.
            final boolean onlineValid = online && valid;
            terminalItems.add(new ServerUpgradeReportItem(terminal, active, onlineValid, exchangeState, upgradeState));
        }

        return new ServerUpgradeReport(state.getStatus(), dateNow, countsInfo, terminalItems);
    }

}
