/*
 * State of the notifier of one push subscriber: running, stopped (unsubscribed), disabled by the
 * server, expired, stopped after too many failed deliveries, or stopped by an unexpected error.
 */
package resto.push;

public enum NotifierStatus {
    RUNNING,
    STOPPED,
    FORCED_DISABLED,
    EXPIRED,
    EXCEED_MAX_RETRY,
    EXCEPTION_OCCURRED
}
