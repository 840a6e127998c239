/*
 * What a device test checks: the connection to the device, or printing a test page.
 */
package resto.front.print;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeviceTestKind {
    CONNECTION,
    PRINT
}
