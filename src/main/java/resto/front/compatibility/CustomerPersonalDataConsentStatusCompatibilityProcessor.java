/*
 * Decides for each incoming customer whether it replicates, using the stored copy fetched by id
 * through EntityManager to rewrite its consent and status. The outcomes follow the table in the
 * class Javadoc. isPreloadRequired returns true because the decision reads local data.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.front.customer.PersonalDataStatus;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Этот обработчик преобразует personalDataConsent и personalDataStatus входящего клиента:
 * <ul>
 * <li>Если локального клиента нет, то personalDataConsent = null и personalDataStatus = PROVIDED.
 * <li>Иначе personalDataConsent берётся из локального клиента, а по его personalDataStatus:
 * PROVIDED и ANONYMIZED дают PROVIDED, а при NONE клиент не реплицируется.
 * </ul>
 *
 * <p>ВАЖНО: Не удаляйте и не изменяйте этот класс - нужен для обратной совместимости версий.</p>
 */
public class CustomerPersonalDataConsentStatusCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerPersonalDataConsentStatusCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext replicationContext) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        if (originalCustomer == null) {
            // With no stored copy, consent is cleared, status is forced to PROVIDED and the entity
            // replicates.
            incomingCustomer.setPersonalDataConsent(null);
            incomingCustomer.setPersonalDataStatus(PersonalDataStatus.PROVIDED);
        } else {
            // Consent is copied before the switch, so it is already overwritten even when NONE
            // later stops replication.
            incomingCustomer.setPersonalDataConsent(originalCustomer.getPersonalDataConsent());
            // A null stored status makes the enum switch throw NullPointerException; any constant
            // other than the three listed reaches the default branch and throws RestoException.
            switch (originalCustomer.getPersonalDataStatus()) {
                case PROVIDED:
                    incomingCustomer.setPersonalDataStatus(PersonalDataStatus.PROVIDED);
                    break;
                case ANONYMIZED:
                    incomingCustomer.setPersonalDataStatus(PersonalDataStatus.PROVIDED);
                    break;
                case NONE:
                    // Returns early, skipping the REPLICATE at the end, and leaves the incoming
                    // status as received.
                    return EntityReplicationAction.NOT_REPLICATE;
                default:
                    throw RestoException.format("Not implemented: %s", new Object[]{originalCustomer.getPersonalDataStatus()});
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerPersonalDataConsentStatusCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }
}
