/*
 * TODO-P8 header
 */
package resto.iikonet.nomenclature;

public enum ProductsHierarchyType {
    DEFAULT,
    WEB_CLIENT
}
