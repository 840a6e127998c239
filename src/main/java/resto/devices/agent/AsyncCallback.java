/*
 * Callback that lets a thread wait for the outcome of an agent message: waitAnyResult blocks until
 * the agent's result or error arrives, or returns an error once the timeout has passed.
 */
package resto.devices.agent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AsyncCallback<T extends AgentOkResult> implements Callback<T> {
    private final long timeoutMillis;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile AgentPostResult result;

    public AsyncCallback(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void completed(T result) {
        setResult(result);
    }

    @Override
    public void failed(AgentErrorResult result) {
        setResult(result);
    }

    private synchronized void setResult(AgentPostResult result) {
        if (this.result == null) {
            this.result = result;
            done.countDown();
        }
    }

    public AgentPostResult waitAnyResult() throws InterruptedException {
        if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            setResult(new AgentErrorResult(String.format("The agent did not answer in %d ms", timeoutMillis)));
        }
        return result;
    }
}
