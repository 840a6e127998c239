/*
 * Driver of the Pulsar card processing host, served by the terminal's agent.
 */
package resto.front.card_processing.pulsar;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.card_processing.CardProcessingDriver;

/**
 * The driver name and the agent model are this same literal, so change both together.
 */
@DataClass
public class PulsarDriver extends CardProcessingDriver {

    @ConstructorWithoutArgs(publicInSharp = true)
    public PulsarDriver() {
    }

    @Override
    public void detach() {
        // Goes through the server's one undeleted Pulsar mapping; getInstance throws a
        // RestoException when there is none, so detach then fails instead of doing nothing.
        PulsarMapping.getInstance().detachDriver(this);
    }

    @Override
    public String getAgentModel() {
        return "PulsarDriver";
    }

    @Override
    public String getFriendlyModel() {
        return "Pulsar card processing";
    }

    @Override
    public String getDriverName() {
        return "PulsarDriver";
    }
}
