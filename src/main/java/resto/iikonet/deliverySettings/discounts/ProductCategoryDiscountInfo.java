/*
 * TODO-P8 header
 */
package resto.iikonet.deliverySettings.discounts;

public class ProductCategoryDiscountInfo {
}
