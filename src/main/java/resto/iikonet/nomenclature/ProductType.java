/*
 * TODO-P8 header
 */
package resto.iikonet.nomenclature;

public enum ProductType {
    DISH,
    GOOD,
    MODIFIER
}
