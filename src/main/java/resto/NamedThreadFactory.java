/*
 * Thread factory that names its threads after a prefix, so they can be told apart in thread
 * dumps and logs. "single" factories are meant for one thread, which gets the prefix as its name
 * (later threads get a number appended); "multi" factories number every thread. Daemon threads do
 * not keep the JVM alive; "nice" threads run at the lowest priority.
 */
package resto;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class NamedThreadFactory implements ThreadFactory {

    @NotNull
    private final String namePrefix;
    private final boolean single;
    private final boolean daemon;
    private final int priority;
    private final AtomicInteger counter = new AtomicInteger();

    private NamedThreadFactory(@NotNull String namePrefix, boolean single, boolean daemon, int priority) {
        this.namePrefix = namePrefix;
        this.single = single;
        this.daemon = daemon;
        this.priority = priority;
    }

    @NotNull
    public static NamedThreadFactory singleDaemon(@NotNull String name) {
        return new NamedThreadFactory(name, true, true, Thread.NORM_PRIORITY);
    }

    @NotNull
    public static NamedThreadFactory singleNiceDaemon(@NotNull String name) {
        return new NamedThreadFactory(name, true, true, Thread.MIN_PRIORITY);
    }

    @NotNull
    public static NamedThreadFactory singleMain(@NotNull String name) {
        return new NamedThreadFactory(name, true, false, Thread.NORM_PRIORITY);
    }

    @NotNull
    public static NamedThreadFactory multiDaemon(@NotNull String namePrefix) {
        return new NamedThreadFactory(namePrefix, false, true, Thread.NORM_PRIORITY);
    }

    @NotNull
    public String getNamePrefix() {
        return namePrefix;
    }

    @Override
    public Thread newThread(@NotNull Runnable runnable) {
        final int number = counter.incrementAndGet();
        final String name = single && number == 1 ? namePrefix : namePrefix + "-" + number;
        final Thread thread = new Thread(runnable, name);
        thread.setDaemon(daemon);
        thread.setPriority(priority);
        return thread;
    }

    @Override
    public String toString() {
        return "NamedThreadFactory{" + namePrefix + "}";
    }
}
