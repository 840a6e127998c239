/*
 * How the fiscal register of a group is overridden for some dishes; UNSPECIFIED when it is not.
 */
package resto.config;

public enum FiscalGroupOverrideType {
    UNSPECIFIED
}
