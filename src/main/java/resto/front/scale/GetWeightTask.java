/*
 * Asks the agent for the weight on a scale.
 */
package resto.front.scale;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class GetWeightTask extends ScaleRegisterTask<ScaleWeightResult> {

    @ConstructorWithoutArgs
    protected GetWeightTask() {
    }

    public GetWeightTask(Guid deviceId) {
        super(deviceId);
    }
}
