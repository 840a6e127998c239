/*
 * Blocks every Customer from replication under the change id "AddDeliveryEditStreetPermission".
 * The MultipleChangeIdUsage annotation declares that this id is shared by two handlers.
 */
package resto.front.customer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.customer.Customer;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.processor.AbstractDataProcessor;

/**
 * The usage count of 2 marks the repeated change id as intended rather than a clash.
 */
@MultipleChangeIdUsage(usageCount = 2)
public class CustomerFilter extends AbstractDataProcessor<Customer> {

  protected CustomerFilter() {
    super(Customer.class);
  }

  /**
   * Не реплицирует ни одного клиента. getChangeId целенаправленно совпадает с идентификатором изменения
   * другого обработчика (см. {@link MultipleChangeIdUsage}).
   */
  @Override
  public boolean isReplicatable(@NotNull Customer o) {
    return false;
  }

  @Override
  public String getChangeId() {
    return "AddDeliveryEditStreetPermission";
  }
}
