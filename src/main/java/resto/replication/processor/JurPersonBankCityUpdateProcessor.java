/*
 * On import with isImportingOnChain, fills a missing bank city on an incoming legal-person record
 * from the record already stored under the same id, then lets the base processReplicatable choose
 * the replication action.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.JurPerson;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

/**
 * При импорте на ЧОК заполняет пустой город банка юрлица из уже существующей записи.
 */
public class JurPersonBankCityUpdateProcessor extends AbstractDataProcessor<JurPerson> {
    /**
     * Returned by getChangeId to identify this processor's change.
     */
    public static final String CHANGESET_ID = "JurPersonBankCityUpdateProcessor";

    public JurPersonBankCityUpdateProcessor() {
        super(JurPerson.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull JurPerson inputJurPerson, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // The EntityManager is fetched from RestoServiceLocator on every call; a null result
            // means nothing is stored, so the incoming value is kept even when it is null.
            JurPerson nativeJurPerson = em.get(JurPerson.class, inputJurPerson.getId());
            if (nativeJurPerson != null) {
                // A non-null incoming city always wins over the stored one.
                if (inputJurPerson.getBankCity() == null) {
                    inputJurPerson.setBankCity(nativeJurPerson.getBankCity());
                }
            }
        }
        return super.processReplicatable(inputJurPerson, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
