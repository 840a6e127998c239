/*
 * Successful result of a device message in which the agent asks the server to start the device
 * (startRequested), e.g. after the device has been attached with autorun settings.
 */
package resto.devices.agent;

import resto.db.DataClass;

@DataClass
public class AgentOkNeedStartDeviceResult extends AgentOkResult {
    public boolean startRequested;
}
