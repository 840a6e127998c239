/*
 * Reply to a delivery opinion sent by the cloud service: the opinion has been saved.
 */
package resto.iikonet.survey;

public class DeliveryOpinionResponse {
}
