/*
 * State of a cash register's connection to the server through its token: disconnected, waiting
 * for the register to connect with a newly issued token, or waiting for it to disconnect after
 * its token was removed.
 */
package resto.devices;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CashRegisterConnectingStatus {
    DISCONNECTED,
    WAIT_CONNECTING,
    WAIT_DISCONNECTION
}
