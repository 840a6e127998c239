/*
 * Blocks replication of every customer: isReplicatable returns false whatever the entity holds, so
 * no customer given to this processor is accepted.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.customer.Customer;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Этот обработчик отключает репликацию клиентов.
 *
 * <p>ВАЖНО: Не удаляйте и не изменяйте этот класс - нужен для обратной совместимости версий.</p>
 */
public class CustomerDateLastSurveyCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerDateLastSurveyCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public boolean isReplicatable(@NotNull Customer customer) {
        // The result is constant, and the customer argument is never inspected.
        return false;
    }

    @Override
    public String getChangeId() {
        return "CustomerDateLastSurveyCompatibilityProcessor";
    }
}
