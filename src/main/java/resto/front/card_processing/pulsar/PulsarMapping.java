/*
 * Binds points of sale to the Pulsar card processing devices and keeps the setting of each point: its
 * terminal id at the host.
 */
package resto.front.card_processing.pulsar;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card_processing.CardProcessingMapping;

@DataClass
public class PulsarMapping extends CardProcessingMapping<PulsarDriver, String> {

    @ConstructorWithoutArgs
    protected PulsarMapping() {
    }

    public PulsarMapping(Guid id) {
        super(id, "PulsarMapping");
        save();
    }

    /**
     * The mapping of the server; one is created with a new database.
     */
    public static PulsarMapping getInstance() {
        for (PulsarMapping mapping : RestoServiceLocator.get(EntityManager.class).getAll(PulsarMapping.class)) {
            if (!mapping.isDeleted()) {
                return mapping;
            }
        }
        throw RestoException.format("PulsarMapping is not found");
    }
}
