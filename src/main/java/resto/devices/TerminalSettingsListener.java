/*
 * Told whenever a terminal's settings have been changed.
 */
package resto.devices;

import resto.db.Guid;

public interface TerminalSettingsListener {

    void onChangeSettings(Guid terminalId);
}
