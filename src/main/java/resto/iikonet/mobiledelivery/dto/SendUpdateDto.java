/*
 * TODO-P8 header
 */
package resto.iikonet.mobiledelivery.dto;

public class SendUpdateDto {
}
