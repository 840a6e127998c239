/*
 * TODO-P8 header
 */
package resto.evoservices.uoc.dto;

public class RmsUocDto {
}
