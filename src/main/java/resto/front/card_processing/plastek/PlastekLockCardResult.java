/*
 * Answer of the Plastek host to a card lock.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;

@DataClass
public class PlastekLockCardResult extends PlastekTaskResult {
}
