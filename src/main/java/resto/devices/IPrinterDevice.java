/*
 * Anything text can be printed on: a printer, a cash register or a chain of printers. Font widths
 * are the number of characters in a line for each of the three fonts.
 */
package resto.devices;

import resto.db.DataClass;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;

@DataClass
public interface IPrinterDevice {

    void print(String text, Callback<AgentOkResult> callback);

    String getFriendlyName();

    int getFont0Width();

    int getFont1Width();

    int getFont2Width();
}
