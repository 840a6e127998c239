/*
 * Fields of a product that franchise replication may carry over.
 */
package resto.franchise;

public enum ProductReplicatableField {
    CATEGORY,
    VAT,
    MODIFIERS,
    SCALE_AND_SIZES,
    CONTAINERS,
    ASSEMBLY_CHART,
    ENERGY
}
