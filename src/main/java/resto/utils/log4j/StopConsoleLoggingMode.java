/*
 * When logging to the console stops (setting stop-console-logging lists the modes): as soon as
 * the settings are read (PROPERTIES) or when the server start has ended (STARTUP).
 */
package resto.utils.log4j;

public enum StopConsoleLoggingMode {
    PROPERTIES,
    STARTUP
}
