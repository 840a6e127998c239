/*
 * Counts of terminals in the upgrade report: all terminals, those active recently, those ready for
 * automatic upgrade and those locked for it.
 */
package resto.front.upgrade.report;

import resto.db.DataClass;

@DataClass
public class TerminalCountsInfo {

    private int total;
    private int recentlyActive;
    private int readyForAutoUpgrade;
    private int lockedForAutoUpgrade;

    public void incTotal() {
        total++;
    }

    public void incRecentlyActive() {
        recentlyActive++;
    }

    public void incReadyForAutoUpgrade() {
        readyForAutoUpgrade++;
    }

    public void incLockedForAutoUpgrade() {
        lockedForAutoUpgrade++;
    }

    public int getTotal() {
        return total;
    }

    public int getRecentlyActive() {
        return recentlyActive;
    }

    public int getReadyForAutoUpgrade() {
        return readyForAutoUpgrade;
    }

    public int getLockedForAutoUpgrade() {
        return lockedForAutoUpgrade;
    }
}
