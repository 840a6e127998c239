/*
 * Answer of the Plastek host to a payment from a card.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;

@DataClass
public class PlastekPayOutResult extends PlastekTaskResult {
}
