/*
 * Which operational day a cash session belongs to: the day it opened, counting sessions opened
 * before the day start as the previous day (BY_START_TIME), or the day it will close, counting
 * sessions opened after the day close time as the next day (BY_CLOSE_TIME).
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CafeSessionOperationalDayAdjustmentSetup {
    BY_START_TIME,
    BY_CLOSE_TIME
}
