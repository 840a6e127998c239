/*
 * Answer of the Plastek host to a card information request.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;

@DataClass
public class PlastekCardInfoResult extends PlastekTaskResult {
}
