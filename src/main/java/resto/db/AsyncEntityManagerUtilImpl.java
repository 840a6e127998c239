/*
 * Runs commands on the RestoExecutor while carrying over the caller's terminal session and
 * validation context. It also works out the date where the database period starts. The period
 * length comes from the core properties, then from the cafe setup, and otherwise from a fixed
 * default. The start date is clamped to lie between that many days ago and today, then shifted. A
 * separate check rejects a period start that is not after the last recorded database shrink.
 */
package resto.db;

import com.google.common.collect.Ordering;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSetup;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.validate.ValidationContext;

/** Реализация вспомогательной утилиты работы с EntityManager. */
public class AsyncEntityManagerUtilImpl implements AsyncEntityManagerUtil {

  /**
   * Used only when neither the core properties nor the cafe setup give a period length.
   */
  private static final int DEFAULT_PERIOD_LENGTH_DAYS = 60;

  public AsyncEntityManagerUtilImpl() {}

  /**
   * The session and validation context are read on the calling thread before the work is handed to
   * execNow, and the lambda installs them again. The command therefore sees the caller's context
   * whichever thread runs it. Exceptions are stored rather than thrown inside the task, and they
   * are rethrown here after execNow returns.
   */
  public void callNowWithSessionAndContext(Runnable cmd, boolean readonly) {
    final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
    final ValidationContext validationContext = ServiceMethodCaller.getValidationContext();
    final AtomicReference<Throwable> throwable = new AtomicReference<>();
    RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
    executor.execNow(
        () -> {
          final TerminalSession oldSession = TerminalSessionImpl.setSession(terminalSession);
          try {
            ServiceMethodCaller.invokeWith(validationContext, cmd);
          } catch (Exception e) {
            throwable.set(e);
          } finally {
            // The previous session is restored in finally, so the executing thread is not left
            // holding the caller's session after the command ends or fails.
            TerminalSessionImpl.setSession(oldSession);
          }
        },
        true,
        readonly);
    // Only Exception subclasses are captured, so an Error thrown by the command is not passed on
    // through this path.
    if (throwable.get() != null) {
      throw RestoException.rethrow(throwable.get());
    }
  }

  @Override
  public Date calcPeriodStartDate(int periodShiftDays) {
    RestoCoreProperties restoProperties = RestoServiceLocator.get(RestoCoreProperties.class);
    CafeSetup cafe = CafeSetup.getCafe();
    Integer periodLengthDays = definePeriodLength();
    // The resolved length is written back to the cafe only when the cafe has none. A value already
    // set there is never replaced.
    if (cafe.getPeriodLengthDays() == null) {
      cafe.setPeriodLengthDays(periodLengthDays);
    }
    return calcPeriodStartDate(restoProperties.getDbPeriodStart(), periodLengthDays, periodShiftDays);
  }

  /**
   * Takes the later of the configured start and the moment periodLengthDays ago, with null treated
   * as earliest, then adds the shift and caps the result at today. Example: start null, length 60,
   * shift 5 gives a start 55 days ago. Example: start 10 days ago, length 60, shift 20 gives 10
   * days ahead, which the cap turns into today.
   */
  private static Date calcPeriodStartDate(
          @Nullable Date periodStartDate, int periodLengthDays, int periodShiftDays) {
    LocalDate periodStartDay =
            Ordering.natural().min( // не дальше сегодняшней даты
                    LocalDate.now(),
                    DateUtils.toLocalDate(
                            Ordering.natural()
                                    .nullsFirst() // null < всё
                                    .max(
                                            periodStartDate,
                                            DateUtils.toDate(
                                                    LocalDateTime.now()
                                                            .minusDays(
                                                                    periodLengthDays)))) // не раньше чем periodLengthDays дней назад
                            .plusDays(periodShiftDays));
    return DateUtils.toDate(periodStartDay);
  }

  @Override
  public Integer definePeriodLength() {
    RestoCoreProperties restoProperties = RestoServiceLocator.get(RestoCoreProperties.class);
    CafeSetup cafe = CafeSetup.getCafe();
    // The core property wins over the cafe's stored value, and null comes back only when both are
    // missing.
    Integer length =
            CollectionsUtil.firstNotNull(restoProperties.getDbPeriodLengthDays(), cafe.getPeriodLengthDays());
    if (length == null) {
      return DEFAULT_PERIOD_LENGTH_DAYS;
    }
    return length;
  }

  /**
   * Осуществляет проверку даты последнего сжатия бд и начала нового периода. Если дата последнего
   * сжатия больше или равна дате нового периода, то кидает исключение.
   */
  public void checkLastDbShrinkDate(@NotNull Connection connection, @NotNull Date periodStartDate) {
    // uniqueResult expects at most one shrink-info row to exist.
    DbShrinkInfo dbShrinkInfo =
            TypedCriteria.forClass(DbShrinkInfo.class).uniqueResult();
    Date lastDbShrinkDate = dbShrinkInfo.getLastDbShrinkDate();
    // Equal dates also fail. A period starting on the very day of the last shrink is rejected,
    // while one starting a day later passes.
    if (lastDbShrinkDate != null && DateUtils.isBeforeOrEqual(periodStartDate, lastDbShrinkDate)) {
      throw RestoException.format(
              "The period start date %s is before or equal to the date of the last database shrink: %s",
              periodStartDate, lastDbShrinkDate);
    }
  }
}
