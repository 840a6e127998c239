/*
 * Answer of the Plastek host to a cancellation of a transaction.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;

@DataClass
public class PlastekVoidTransactionResult extends PlastekTaskResult {
}
