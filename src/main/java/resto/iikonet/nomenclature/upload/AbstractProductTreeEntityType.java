/*
 * Kind of product tree entity an uploaded image belongs to: a product or a products group.
 */
package resto.iikonet.nomenclature.upload;

public enum AbstractProductTreeEntityType {
    PRODUCT_LEVEL,
    PRODUCTS_GROUP
}
