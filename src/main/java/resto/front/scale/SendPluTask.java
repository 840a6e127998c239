/*
 * Asks the agent to load the products (PLU) into a labelling scale.
 */
package resto.front.scale;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class SendPluTask extends ScaleRegisterTask<AgentOkDeviceResult> {

    @ConstructorWithoutArgs
    protected SendPluTask() {
    }

    public SendPluTask(Guid deviceId) {
        super(deviceId);
    }
}
