/*
 * Processor of a checker that diagnoses the watchdog itself: besides being reported as it is, a
 * failed result of its checker is also reported as an internal error of the watchdog.
 */
package resto.watchdog;

public class SelfDiagnosticWatchDogMessageProcessor extends WatchDogMessageProcessor {

    public SelfDiagnosticWatchDogMessageProcessor(WatchDogChecker checker) {
        super(checker);
    }
}
