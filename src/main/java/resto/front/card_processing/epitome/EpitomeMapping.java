/*
 * Binds points of sale to the Epitome card processing and keeps the setting of each point: its
 * terminal id at the host.
 */
package resto.front.card_processing.epitome;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card_processing.CardProcessingDriver;
import resto.front.card_processing.CardProcessingMapping;

@DataClass
public class EpitomeMapping extends CardProcessingMapping<CardProcessingDriver, String> {

    @ConstructorWithoutArgs
    protected EpitomeMapping() {
    }

    public EpitomeMapping(Guid id) {
        super(id, "EpitomeMapping");
    }
}
