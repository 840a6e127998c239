/*
 * TODO-P8 header
 */
package resto.iikonet.events;

public class EventsRequest {
}
