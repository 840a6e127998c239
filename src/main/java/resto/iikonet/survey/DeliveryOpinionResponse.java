/*
 * TODO-P8 header
 */
package resto.iikonet.survey;

public class DeliveryOpinionResponse {
}
