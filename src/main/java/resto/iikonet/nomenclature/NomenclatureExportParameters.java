/*
 * TODO-P8 header
 */
package resto.iikonet.nomenclature;

public class NomenclatureExportParameters {
}
