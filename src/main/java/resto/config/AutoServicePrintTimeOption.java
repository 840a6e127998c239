/*
 * When the service print is made automatically.
 */
package resto.config;

public enum AutoServicePrintTimeOption {
    NEVER
}
