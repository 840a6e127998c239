/*
 * Answer of the Plastek host to a refill of a card.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;

@DataClass
public class PlastekPayInResult extends PlastekTaskResult {
}
