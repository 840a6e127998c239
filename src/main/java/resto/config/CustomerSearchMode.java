/*
 * Which customers the front searches.
 */
package resto.config;

public enum CustomerSearchMode {
    ALL
}
