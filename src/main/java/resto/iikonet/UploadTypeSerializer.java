/*
 * TODO-P8 header
 */
package resto.iikonet;

public class UploadTypeSerializer {
}
