/*
 * Tracks, per caller key, the last exception stack trace seen, to tell whether the same failure is
 * recurring. All state sits in one synchronized instance. Each check records the new trace, and a
 * date that is kept across repeats and reset when the trace changes. completed forgets a key. The
 * whole cache empties when the local date changes or when it grows past a size limit.
 */
package resto.utils.exceptions;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.val;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class RepeatExceptionHolder {

  private static final RestoLogger LOG = RestoLogger.getLogger();

  public static final RepeatExceptionHolder INSTANCE = new RepeatExceptionHolder();

  private static final int MAX_SIZE = 100_000;

  /**
   * Keys are String.valueOf of the caller's key. Values pair the full stack trace text with the
   * date that trace was first recorded in its current run of repeats.
   */
  @GuardedBy("this")
  private final Map<String, Pair<String, Date>> lastExceptions = new LinkedHashMap<>();
  @GuardedBy("this")
  private LocalDate refreshDate = LocalDate.now();

  @SafeVarargs
  @Nullable
  public final synchronized Date lastOccurredDate(@NotNull Object key, @NotNull Throwable e, @NotNull Class<? extends Throwable> ...typesArray) {
    // This call also updates the entry, so afterwards the stored date is the one kept from the
    // earlier occurrence when a repeat was found.
    val res = isOccurredAgain(key, e, typesArray);
    val lastExpressionInfo = lastExceptions.get(String.valueOf(key));
    return lastExpressionInfo != null && res ? lastExpressionInfo.getSecond() : null;
  }

  @SafeVarargs
  public final synchronized boolean isOccurredAgain(@NotNull Object key, @NotNull Throwable e, @NotNull Class<? extends Throwable> ...typesArray) {
    refreshIfNeeded();

    val newStackTrace = ExceptionUtils.getStackTrace(e);
    boolean isTypeMatches;
    // With no types given, any exception qualifies. Otherwise at least one listed type must match
    // e or one of the causes returned by getAllCauses.
    if (typesArray.length == 0) {
      isTypeMatches = true;
    } else {
      isTypeMatches = false;
      for (val clazz : typesArray) {
        Objects.requireNonNull(clazz, () -> String.format("Class is null in isOccurredAgain('%s', '%s', %s", key, e, Arrays.deepToString(typesArray)));
        isTypeMatches |= RestoException.getAllCauses(e).stream().anyMatch(clazz::isInstance);
      }
    }
    val lastExpressionInfo = lastExceptions.get(String.valueOf(key));
    val oldStackTrace = lastExpressionInfo == null ? null : lastExpressionInfo.getFirst();
    val oldDate = lastExpressionInfo == null ? null : lastExpressionInfo.getSecond();

    // A type mismatch still stores the new trace and a fresh date, so a later matching exception
    // is compared against it.
    val result = isTypeMatches && Objects.equals(newStackTrace, oldStackTrace);
    // The date moves to now only when the result is false. A run of identical traces thus keeps
    // the date of the first one.
    lastExceptions.put(String.valueOf(key), new Pair<>(newStackTrace, !result ? new Date() : oldDate));

    return result;
  }

  public synchronized void completed(Object key) {
    refreshIfNeeded();
    // After removal, the next exception for this key counts as new even if its trace is identical.
    lastExceptions.remove(String.valueOf(key));
  }

  private synchronized void refreshIfNeeded() {
    val today = LocalDate.now();
    if (!refreshDate.equals(today)) {
      LOG.info(String.format("Repeat exception cache cleared due to new local date: %s, previous: %s", today, refreshDate));
      lastExceptions.clear();
      refreshDate = today;
    }
    // The size check runs before the caller's put, so the map can reach 100,001 entries and is
    // cleared on the next call.
    if (lastExceptions.size() > MAX_SIZE) {
      final RestoException e = RestoException.format("Repeat exception cache overloaded, clearing...");
      LOG.warn.stacktrace(e);
      lastExceptions.clear();
      refreshDate = today;
    }
  }
}
