/*
 * Asks the agent to clear the products (PLU) loaded into a labelling scale.
 */
package resto.front.scale;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class ClearPluTask extends ScaleRegisterTask<AgentOkDeviceResult> {

    @ConstructorWithoutArgs
    protected ClearPluTask() {
    }

    public ClearPluTask(Guid deviceId) {
        super(deviceId);
    }
}
