/*
 * Receives every result of the watchdog's checks, in the watchdog's thread.
 */
package resto.watchdog;

public interface SystemWatchDogListener {

    void fireNewResultReceived(CheckResult checkResult);
}
