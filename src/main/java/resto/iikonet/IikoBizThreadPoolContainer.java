/*
 * Thread pools of the cloud service queue reader: one runs the commands, the other waits for long
 * commands to write their thread dumps.
 */
package resto.iikonet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import resto.NamedThreadFactory;
import resto.core.threadpool.ActivityExecutors;

public class IikoBizThreadPoolContainer {
    private final ExecutorService executorService;
    private final ExecutorService waiterExecutorService;

    public IikoBizThreadPoolContainer(int threadCount) {
        this.executorService = ActivityExecutors.newThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), NamedThreadFactory.multiDaemon("IikoBizMqTask"));
        this.waiterExecutorService = ActivityExecutors.newCachedThreadPool(NamedThreadFactory.multiDaemon("IikoBizMqTaskWaiter"));
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public ExecutorService getWaiterExecutorService() {
        return waiterExecutorService;
    }
}
