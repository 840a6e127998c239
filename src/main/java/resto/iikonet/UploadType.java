/*
 * TODO-P8 header
 */
package resto.iikonet;

public enum UploadType {
    CITIES_UPLOAD,
    CUSTOMERS_UPLOAD,
    NOMENCLATURE_UPLOAD
}
