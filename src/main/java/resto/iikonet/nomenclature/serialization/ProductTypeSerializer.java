/*
 * TODO-P8 header
 */
package resto.iikonet.nomenclature.serialization;

public class ProductTypeSerializer {
}
