/*
 * Cash session settings of the venue: what closing a session does with open orders, how personal
 * sessions are checked, and whether employees confirm their attendances when a session opens.
 * Kept in the cafe setup.
 */
package resto.front.sessionSettings;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.Updatable;

@DataClassEntityField
public class CafeSessionSettings {

    @Updatable
    @NotNull
    private CafeSessionCloseOpenOrdersSetup openOrdersSetup = CafeSessionCloseOpenOrdersSetup.FORBID_CLOSE;

    @Updatable
    @NotNull
    private CafeSessionClosePersonalSessionsVerificationSetup personalSessionsVerificationSetup =
            CafeSessionClosePersonalSessionsVerificationSetup.NONE;

    @Updatable
    @DefaultBool(false)
    private boolean confirmEmployeeAttendancesOnSessionOpening;

    @NotNull
    public CafeSessionCloseOpenOrdersSetup getOpenOrdersSetup() {
        return openOrdersSetup;
    }

    public void setOpenOrdersSetup(@NotNull CafeSessionCloseOpenOrdersSetup openOrdersSetup) {
        this.openOrdersSetup = openOrdersSetup;
    }

    @NotNull
    public CafeSessionClosePersonalSessionsVerificationSetup getPersonalSessionsVerificationSetup() {
        return personalSessionsVerificationSetup;
    }

    public boolean getConfirmEmployeeAttendancesOnSessionOpening() {
        return confirmEmployeeAttendancesOnSessionOpening;
    }
}
