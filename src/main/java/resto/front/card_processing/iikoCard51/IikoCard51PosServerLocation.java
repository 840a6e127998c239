/*
 * Where the loyalty card service (version 5.1) POS server runs for a department: on the server or
 * on a terminal.
 */
package resto.front.card_processing.iikoCard51;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum IikoCard51PosServerLocation {
    SERVER,
    TERMINAL
}
