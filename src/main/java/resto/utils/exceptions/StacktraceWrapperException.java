/*
 * Formats exception stack traces through a named wrapper to shorten them. getInstance caches one
 * uninitialized wrapper per name for a minute. For a foreign throwable, the static formatter
 * clones such a stub, attaches the throwable as its cause, and formats the wrapper. The instance
 * formatter splits the wrapped trace at the first "Caused by: ". When the cause part mentions the
 * wrapper's name, it returns that part plus a cut-off marker, else the cause's full trace.
 */
package resto.utils.exceptions;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SerializationUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * This class is used to wrap original exception cause and to cut off unnecessary parts of stack trace
 */
public class StacktraceWrapperException extends RuntimeException {

  private static final Pattern DELIMITER_PATTERN = Pattern.compile("Caused by: ");

  /**
   * Entries expire one minute after creation. Calls with the same name within that window share
   * one instance, whose own stack trace was captured when the loader built it.
   */
  private final static LoadingCache<String, StacktraceWrapperException> INSTANCES = CacheBuilder.newBuilder()
          .expireAfterWrite(1, TimeUnit.MINUTES)
          .build(new CacheLoader<String, StacktraceWrapperException>() {
            @Override
            public StacktraceWrapperException load(String key) throws Exception {
              return new StacktraceWrapperException(key);
            }
          });

  @NotNull
  private final String name;

  /**
   * No cause is set here, so initCause may still be called once, on a copy of this stub.
   */
  private StacktraceWrapperException(@NotNull String name) {
    this.name = name;
  }

  public StacktraceWrapperException(@NotNull Throwable cause, @NotNull String name) {
    super(cause);
    this.name = name;
  }

  @NotNull
  public static StacktraceWrapperException getInstance(@NotNull String classMethodName) {
    return INSTANCES.getUnchecked(classMethodName);
  }

  @Override
  public synchronized Throwable initCause(Throwable cause) {
    return super.initCause(cause);
  }

  @Contract(pure = true)
  @NotNull
  public static String formatCutOffStacktraceLn(@Nullable StacktraceWrapperException wrapperStub, @Nullable Throwable throwable) {
    if (throwable == null) {
      return "";
    }

    if (throwable instanceof StacktraceWrapperException) {
      return ((StacktraceWrapperException) throwable).formatCutOffStacktraceLn();
    } else if (wrapperStub == null) {
      return RestoException.formatStacktraceLog(System.lineSeparator(), throwable) + System.lineSeparator();
    } else {
      // The stub is cloned by serialization so the cached instance never receives a cause and
      // stays reusable. Each copy can take initCause exactly once.
      final StacktraceWrapperException wrapperCopy = SerializationUtils.clone(wrapperStub);
      wrapperCopy.initCause(throwable);
      return wrapperCopy.formatCutOffStacktraceLn();
    }
  }

  @Contract(pure = true)
  @NotNull
  public String formatCutOffStacktraceLn() {
    if (this.getCause() == null) {
      throw RestoException.format("Exception wrapper is not initialized");
    }

    final String wrappedStacktrace = RestoException.formatStacktraceLog(System.lineSeparator(), this);
    final String[] splitParts = DELIMITER_PATTERN.split(wrappedStacktrace, 2);
    final String result;
    // Without a "Caused by: " marker, or with it at the very start, the full trace is returned
    // unchanged.
    if (splitParts.length < 2 || splitParts[0].isEmpty()) {
      result = wrappedStacktrace;
    } else if (splitParts[1].contains(getName())) {
      // For example, with name "Svc.run", if the text after the marker contains "Svc.run", the
      // result is that text followed by a tab line "<stack trace cut off: Svc.run>".
      result = String.format("%s%n\t<stack trace cut off: %s>", splitParts[1], getName());
    } else {
      result = RestoException.formatStacktraceLog(System.lineSeparator(), getCause());
    }
    // Every non-empty result ends with a line separator, matching the "Ln" in the method names.
    return result + System.lineSeparator();
  }

  @NotNull
  public String getName() {
    return name;
  }
}
