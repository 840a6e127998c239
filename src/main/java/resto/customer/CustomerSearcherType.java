/*
 * Source of a customer lookup; each source matches found customers by its own rules.
 */
package resto.customer;

public enum CustomerSearcherType {
    ORDER_REQUEST,
    CUSTOMERS_IMPORT,
    CUSTOMERS_COUNTERAGENT,
    CSV_IMPORT
}
