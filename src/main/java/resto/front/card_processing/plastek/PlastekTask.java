/*
 * Base of the operations the agent runs on a Plastek host for one point of sale: the device and
 * the point's host settings.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentTask;

@DataClass
public abstract class PlastekTask<T extends PlastekTaskResult> extends AgentTask<T> {

    private Guid deviceId;
    private PlastekTerminalSettings settings;

    @ConstructorWithoutArgs
    protected PlastekTask() {
    }

    protected PlastekTask(Guid deviceId, PlastekTerminalSettings settings) {
        this.deviceId = deviceId;
        this.settings = settings;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{deviceId=" + deviceId + "}";
    }
}
