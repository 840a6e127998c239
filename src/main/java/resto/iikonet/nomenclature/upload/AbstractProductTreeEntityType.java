/*
 * TODO-P8 header
 */
package resto.iikonet.nomenclature.upload;

public enum AbstractProductTreeEntityType {
    PRODUCTS_GROUP,
    PRODUCT_LEVEL
}
