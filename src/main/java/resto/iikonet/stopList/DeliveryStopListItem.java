/*
 * TODO-P8 header
 */
package resto.iikonet.stopList;

public class DeliveryStopListItem {
}
