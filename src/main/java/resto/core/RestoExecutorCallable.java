/*
 * Wraps a Callable so an executor can measure how long a task waited in the queue and how long it
 * ran, and runs it under a stored logging MDC context. Three AtomicLong nanoTime stamps start at
 * zero: setScheduledTime records enqueueing, and call stamps the start and finish around the
 * delegate. The getters subtract these stamps. After each run the stored context is replaced by a
 * clone of the thread's MDC.
 */
package resto.core;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import resto.utils.DateUtils;
import resto.utils.log4j.MdcUtils;

/**
 * Исполняемый примитив, позволяющий отслеживать время исполнения.
 */
public class RestoExecutorCallable<V> implements Callable<V> {
    /**
     * Время резервации на исполнение (запрос на добавление в очередь).
     */
    private AtomicLong timeScheduled;
    /**
     * Время запуска исполнения задачи.
     */
    private AtomicLong timeStarted;
    /**
     * Время окончания исполнения задачи.
     */
    private AtomicLong timeFinished;
    /**
     * Задача исполнения.
     */
    @NotNull
    private Callable<V> callable;
    /**
     * Контекст исполнения.
     */
    @NotNull
    private MdcUtils.Context context;

    /**
     * Создаёт исполняемый примитив, позволяющий отслеживать время исполнения.
     *
     * @param callable исполняемый примитив {@link Callable} для запуска в исполнитель.
     * @param context контекст, с которым нужно исполнить задачу.
     *
     * @throws IllegalArgumentException если {@code callable} или {@code context} является {@code null}.
     */
    public RestoExecutorCallable(@NotNull Callable<V> callable, @NotNull MdcUtils.Context context) {
        // Zero marks a stamp as not yet set, and call relies on that for the scheduled stamp.
        timeScheduled = new AtomicLong(0);
        timeStarted = new AtomicLong(0);
        timeFinished = new AtomicLong(0);
        this.callable = callable;
        this.context = context;
    }

    /**
     * {@inheritDoc}
     *
     * @return результат работы.
     */
    @Override
    public V call() throws Exception {
        try {
            // This clears whatever MDC the pool thread kept from earlier work before merging this
            // task's context, so the two do not mix.
            MdcUtils.forgetContext();
            MdcUtils.mergeContext(context);

            timeStarted.set(System.nanoTime());
            // If setScheduledTime was never called, the scheduled stamp takes the start value, so
            // the wait time comes out as 0 rather than the distance from zero.
            timeScheduled.compareAndSet(0, timeStarted.get());
            return callable.call();
        } finally {
            // The finally block runs on both return and exception, so the finish stamp and the
            // captured context are always updated.
            timeFinished.set(System.nanoTime());
            context = MdcUtils.cloneContext();
        }
    }

    /**
     * Задаёт время резервирования на выполнение задачи.
     *
     * @param timeScheduled время резервации на исполнение.
     */
    public void setScheduledTime(long timeScheduled) {
        this.timeScheduled.set(timeScheduled);
    }

    /**
     * @return актуальное время исполнения (не учитывается время ожидания резервируемых задач {@code
     * waitTime}).
     */
    public long getDurationMillis() {
        // Integer division drops any fraction of a millisecond.
        return getExecuteTime() / DateUtils.NANOS_PER_MILLI;
    }

    /**
     * @return время ожидания в очереди.
     */
    public long getWaitTime() {
        // Nanoseconds. For example, scheduled at 1000 and started at 4000 gives 3000. Before the
        // start, timeStarted is 0 and the result is negative.
        return timeStarted.get() - timeScheduled.get();
    }

    /**
     * @return то время, которое реально отработала задача.
     */
    public long getExecuteTime() {
        // While the task is still running, timeFinished is 0, so the result is negative.
        return timeFinished.get() - timeStarted.get();
    }

    /**
     * @return контекст исполнения.
     */
    @NotNull
    protected MdcUtils.Context getContext() {
        return context;
    }

    /**
     * @return строка для кастомного {@link Object#toString()}.
     */
    @NotNull
    protected String formatTimes() {
        return String.format("{waitTime=%.2fms, executingTime=%.2fms, %d, %d, %d}",
                             DateUtils.convertNanosToMillis(getWaitTime()),
                             DateUtils.convertNanosToMillis(getExecuteTime()),
                             timeScheduled.get(), timeStarted.get(), timeFinished.get());
    }

    @Override
    public String toString() {
        return String.format("RestoExecutorCallable@%d%s", System.identityHashCode(this), formatTimes());
    }
}
