/*
 * A card recognized from a magnetic swipe.
 */
package resto.front.card_processing;

import resto.db.DataClass;

@DataClass
public abstract class BaseCard {
}
