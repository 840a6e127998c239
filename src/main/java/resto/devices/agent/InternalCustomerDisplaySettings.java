/*
 * Settings of the customer display built into a cash register.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class InternalCustomerDisplaySettings extends DeviceSettings {

    @ConstructorWithoutArgs(publicInSharp = true)
    public InternalCustomerDisplaySettings() {
    }
}
