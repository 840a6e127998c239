/*
 * TODO-P8 header
 */
package resto.iikonet.nomenclature.upload;

public class ProductScaleUpload {
}
