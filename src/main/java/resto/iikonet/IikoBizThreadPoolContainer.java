/*
 * Thread pools of the cloud service queue reader: one runs the commands, the other waits for long
 * commands to write their thread dumps.
 */
package resto.iikonet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import resto.NamedThreadFactory;

public class IikoBizThreadPoolContainer {
    private final ExecutorService executorService;
    private final ExecutorService waiterExecutorService;

    public IikoBizThreadPoolContainer(int threadCount) {
        this.executorService = ActivityExecutors.newFixedThreadPool(threadCount, NamedThreadFactory.multiDaemon("IikoBizMqTask"));
        this.waiterExecutorService = ActivityExecutors.newCachedThreadPool(NamedThreadFactory.multiDaemon("IikoBizMqTaskWaiter"));
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public ExecutorService getWaiterExecutorService() {
        return waiterExecutorService;
    }
}
