/*
 * Base agent driver for scales. It turns weight reads and PLU clear and send requests into tasks
 * on the shared AgentQueue. Each public request builds a task that carries the scale device's id
 * and passes it to putTask. putTask logs the start, routes the task to the device's agent, and
 * wraps the caller's callback so that the outcome is forwarded and logged. Requests return at
 * once; results arrive only through the callback.
 */
package resto.front.scale;

import resto.db.DataClass;
import resto.devices.AgentDriver;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.utils.log4j.RestoLogger;

@DataClass
public abstract class ScaleDeviceDriver
        implements AgentDriver
{
    /**
     * Shared log prefixes that pair the start line and the finish line of every task.
     */
    private static final String START_TASK = "Start task";
    private static final String FINISH_TASK = "Finish task";
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected ScaleDeviceDriver() {}

    public boolean isAgentDriver()
    {
        return true;
    }

    @Override
    public String getAgentModel()
    {
        // The model name is taken from the base class, so every subclass reports the same model.
        return ScaleDeviceDriver.class.getSimpleName();
    }

    public void getWeight(Callback<? super ScaleWeightResult> callback,
                          ScaleDevice scaleDevice)
    {
        GetWeightTask task = new GetWeightTask(scaleDevice.getId());
        putTask(scaleDevice, task, callback);
    }

    public void clearPLU(Callback<? super AgentOkDeviceResult> callback,
                         ScaleDevice scaleDevice)
    {
        ClearPluTask task = new ClearPluTask(scaleDevice.getId());
        putTask(scaleDevice, task, callback);
    }

    public void sendPLU(Callback<? super AgentOkDeviceResult> callback,
                        ScaleDevice scaleDevice)
    {
        SendPluTask task = new SendPluTask(scaleDevice.getId());
        putTask(scaleDevice, task, callback);
    }

    /**
     * T ties the task's result type to the callback, so a weight task can only complete a callback
     * that accepts ScaleWeightResult.
     */
    protected <T extends AgentOkResult> void putTask(ScaleDevice device,
                                                     final ScaleRegisterTask<T> task,
                                                     final Callback<? super T> callback)
    {
        LOG.info(START_TASK + ": " + task.toString());
        // The queue is addressed by the device's agent id, while the device id travels inside the
        // task.
        AgentQueue.getInstance().putTask(
                device.getAgentId(),
                task,
                new Callback<T>() {
                    @Override
                    public void completed(T result)
                    {
                        // A null callback is allowed; the result is then dropped and no finish
                        // line is logged.
                        if (callback != null) {
                            callback.completed(result);
                            LOG.info(FINISH_TASK);
                        }
                    }

                    @Override
                    public void failed(AgentErrorResult result)
                    {
                        if (callback != null) {
                            callback.failed(result);
                            // The error is logged only after the caller's callback returns, so an
                            // exception thrown in the callback skips this log line.
                            LOG.error(FINISH_TASK + ": " + result.getMessage());
                        }
                    }
                });
    }
}
