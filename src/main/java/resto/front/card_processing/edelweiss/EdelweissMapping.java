/*
 * Binds points of sale to the Edelweiss card processing and keeps the setting of each point: its
 * terminal id at the host.
 */
package resto.front.card_processing.edelweiss;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card_processing.CardProcessingDriver;
import resto.front.card_processing.CardProcessingMapping;

@DataClass
public class EdelweissMapping extends CardProcessingMapping<CardProcessingDriver, String> {

    @ConstructorWithoutArgs
    protected EdelweissMapping() {
    }

    public EdelweissMapping(Guid id) {
        super(id, "EdelweissMapping");
    }
}
