/*
 * Answer of the Plastek host to a card activation.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;

@DataClass
public class PlastekActivateCardResult extends PlastekTaskResult {
}
