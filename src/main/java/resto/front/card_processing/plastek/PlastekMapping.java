/*
 * Binds points of sale to Plastek card processing devices and keeps each point's host settings.
 */
package resto.front.card_processing.plastek;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card_processing.CardProcessingMapping;

@DataClass
public class PlastekMapping extends CardProcessingMapping<PlastekDriver, PlastekTerminalSettings> {

    @ConstructorWithoutArgs
    protected PlastekMapping() {
    }

    public PlastekMapping(Guid id) {
        super(id, "PlastekMapping");
        save();
    }

    /**
     * The mapping of the server; one is created with a new database.
     */
    public static PlastekMapping getInstance() {
        for (PlastekMapping mapping : RestoServiceLocator.get(EntityManager.class).getAll(PlastekMapping.class)) {
            if (!mapping.isDeleted()) {
                return mapping;
            }
        }
        throw RestoException.format("PlastekMapping is not found");
    }
}
