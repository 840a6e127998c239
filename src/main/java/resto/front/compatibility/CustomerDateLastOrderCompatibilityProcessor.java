/*
 * Keeps three customer attributes local during replication. For a customer that is already stored,
 * processReplicatable replaces the incoming last order date, gender and order status email flag
 * with the stored values, then lets the entity replicate. A customer that is not yet stored keeps
 * every incoming value.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 *
 * Этот обработчик отвечает за отключение репликации атрибутов клиента:
 * <ul>
 * <li>lastOrderDate - дата последнего заказа/резервации
 * <li>receivesOrderStatusNotifications - получает информацию по статусу заказа на электронную почту
 * <li>gender - пол клиента
 * </ul>
 * Для уже существующего клиента значения этих полей берутся из локальной копии, а не из реплицируемой.
 *
 * <p>ВАЖНО: Не удаляйте и не изменяйте этот класс - нужен для обратной совместимости версий.</p>
 */
public class CustomerDateLastOrderCompatibilityProcessor extends AbstractDataProcessor<Customer> {
    
    public CustomerDateLastOrderCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext replicationContext) {
        // Looks up the stored customer by the incoming id; a null result means the customer is new
        // here, so nothing is overwritten.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        if (originalCustomer != null) {
            // Отключить репликацию последней даты заказа/резервации:
            incomingCustomer.setLastOrderDate(originalCustomer.getLastOrderDate());
            // Отключить репликацию Пола:
            incomingCustomer.setGender(originalCustomer.getGender());
            // Отключить репликацию Получает информацию по статусу заказа на электронную почту:
            incomingCustomer.setReceivesOrderStatusNotifications(originalCustomer.isReceivesOrderStatusNotifications());
        }
        // Returned for both new and existing customers, so this processor only edits fields and
        // never blocks replication.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerDateLastOrderCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        // Returns true because processReplicatable reads the local customer through EntityManager.
        return true;
    }
}
