/*
 * Fields of a product group that franchise replication may carry over.
 */
package resto.franchise;

public enum ProductGroupReplicatableField {
    CATEGORY,
    TAX_CATEGORY
}
