/*
 * How personal sessions of employees are checked when a cash session closes: not at all, or
 * against their attendances.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CafeSessionClosePersonalSessionsVerificationSetup {
    NONE,
    EMPLOYEE_ATTENDANCES
}
