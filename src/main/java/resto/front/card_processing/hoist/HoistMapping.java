/*
 * Binds points of sale to the Hoist card processing and keeps the setting of each point: its
 * terminal id at the host.
 */
package resto.front.card_processing.hoist;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card_processing.CardProcessingDriver;
import resto.front.card_processing.CardProcessingMapping;

@DataClass
public class HoistMapping extends CardProcessingMapping<CardProcessingDriver, String> {

    @ConstructorWithoutArgs
    protected HoistMapping() {
    }

    public HoistMapping(Guid id) {
        super(id, "HoistMapping");
    }
}
