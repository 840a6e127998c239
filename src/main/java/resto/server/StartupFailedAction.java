/*
 * What the server does when its startup fails, chosen by the "resto.startup.failed" system
 * property or servlet init parameter: exit the process or keep running.
 */
package resto.server;

public enum StartupFailedAction {
    SYSTEM_EXIT,
    CONTINUE
}
