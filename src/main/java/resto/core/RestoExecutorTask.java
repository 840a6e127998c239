/*
 * Couples a FutureTask with the RestoExecutorCallable it runs, so an executor can hand it out as
 * an ordinary Future and still read timing and MDC context. The private constructor passes the
 * same callable to FutureTask and keeps it in profiled. create is the only way in. Every timing
 * getter delegates to profiled.
 */
package resto.core;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.MdcUtils;

/**
 * Исполняемая задача, позволяющая узнать время выполнения.
 * <p>
 * Параметр типа {@code V} --- тип ожидаемого результата.
 */
public class RestoExecutorTask<V> extends FutureTask<V> {
    @NotNull
    private final RestoExecutorCallable<V> profiled;

    private RestoExecutorTask(@NotNull RestoExecutorCallable<V> restoExecutorCallable) {
        super(restoExecutorCallable);
        profiled = restoExecutorCallable;
    }

    /**
     * Создаёт исполняемую задачу, позволяющую узнать время выполнения.
     *
     * @param vCallable исполняемый примитив {@link Callable} для запуска в исполнитель.
     * @param context контекст, с которым нужно исполнить задачу.
     *
     * @throws IllegalArgumentException если {@code vCallable} или {@code context} является {@code null}.
     */
    public static <V> RestoExecutorTask<V> create(@NotNull Callable<V> vCallable,
                                                  @NotNull final MdcUtils.Context context) {
        RestoExecutorCallable<V> restoExecutorCallable = new RestoExecutorCallable<V>(vCallable, context);
        return new RestoExecutorTask<V>(restoExecutorCallable);
    }

    /**
     * Задаёт время резервирования на выполнение задачи.
     *
     * @param timeScheduled время резервации на исполнение.
     */
    public void setScheduledTime(long timeScheduled) {
        profiled.setScheduledTime(timeScheduled);
    }

    /**
     * The timing values mean something only after FutureTask has run the callable. Before that,
     * the unset stamps are zero.
     */
    public long getDurationMillis() {
        return profiled.getDurationMillis();
    }

    public long getWaitTime() {
        return profiled.getWaitTime();
    }

    public long getExecuteTime() {
        return profiled.getExecuteTime();
    }

    protected @NotNull MdcUtils.Context getContext() {
        return profiled.getContext();
    }

    @Override
    public String toString() {
        // The identity hash comes from this task, and the timing text comes from the wrapped
        // callable.
        return String.format("RestoExecutorTask@%d%s", System.identityHashCode(this),
                             profiled.formatTimes());
    }
}
