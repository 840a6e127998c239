/*
 * Enforces length limits on customer text during replication. processReplicatable truncates
 * address additional info and five counteragent fields, but only when the replication source is a
 * chain node, then defers to the base implementation for the returned action.
 * beforeEntitySavingOrUpdating runs the base hook first and then truncates the customer comment
 * for every source.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.address.Address;
import resto.front.customer.Customer;
import resto.front.customer.CustomerOrganizationDetailsInfo;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Util;

/**
 * 
 * Этот обработчик отвечает за ограничение длины некоторых строковых полей клиента
 * при репликации с узла цепи, а также длины комментария перед сохранением клиента.
 *
 * <p>ВАЖНО: Не удаляйте и не изменяйте этот класс - нужен для обратной совместимости версий.</p>
 */
public class CustomerIncreaseLengthCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerIncreaseLengthCompatibilityProcessor() {
        super(Customer.class);
    }

    /**
     * Compared with a strict greater-than: a 250-character additional info stays as it is, while a
     * 251-character one is truncated.
     */
    public static final int MAX_ADDITIONAL_INFO_LENGTH = 250;
    /**
     * Shared by the code, name, address, accounting reason code and financially responsible person
     * of the counteragent info.
     */
    public static final int MAX_COUNTERAGENT_FIELDS_LENGTH = 255;

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Customer customer,
                                                          ReplicationContext replicationContext) {
        // Обрезаем Customer только в случае, когда источник репликации - узел цепи
        if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            // Every address in the customer's list is checked, and null additional info is
            // skipped.
            for (Address address : customer.getAddresses()) {
                if (address.getAdditionalInfo() != null && address.getAdditionalInfo().length() > MAX_ADDITIONAL_INFO_LENGTH) {
                    address.setAdditionalInfo(Util.truncateString(address.getAdditionalInfo(), MAX_ADDITIONAL_INFO_LENGTH));
                }
            }
            // A customer without counteragent info skips all five checks; each field is handled on
            // its own, so a null or short field does not stop the others.
            if (customer.getCounteragentInfo() != null) {
                CustomerOrganizationDetailsInfo counteragentInfo = customer.getCounteragentInfo();
                if (counteragentInfo.getCode() != null && counteragentInfo.getCode().length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    counteragentInfo.setCode(Util.truncateString(counteragentInfo.getCode(), MAX_COUNTERAGENT_FIELDS_LENGTH));
                }
                if (counteragentInfo.getName() != null && counteragentInfo.getName().length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    counteragentInfo.setName(Util.truncateString(counteragentInfo.getName(), MAX_COUNTERAGENT_FIELDS_LENGTH));
                }
                if (counteragentInfo.getAddress() != null && counteragentInfo.getAddress().length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    counteragentInfo.setAddress(Util.truncateString(counteragentInfo.getAddress(), MAX_COUNTERAGENT_FIELDS_LENGTH));
                }
                if (counteragentInfo.getAccountingReasonCode() != null && counteragentInfo.getAccountingReasonCode().length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    counteragentInfo.setAccountingReasonCode(Util.truncateString(counteragentInfo.getAccountingReasonCode(), MAX_COUNTERAGENT_FIELDS_LENGTH));
                }
                if (counteragentInfo.getFinanciallyResponsiblePerson() != null && counteragentInfo.getFinanciallyResponsiblePerson().length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    counteragentInfo.setFinanciallyResponsiblePerson(Util.truncateString(counteragentInfo.getFinanciallyResponsiblePerson(),
                            MAX_COUNTERAGENT_FIELDS_LENGTH));
                }
            }
        }
        // Both truncated and untouched customers reach the base implementation, which decides the
        // returned action.
        return super.processReplicatable(customer, replicationContext);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull Customer customer, ReplicationContext replicationContext) {
        // The base hook runs before the comment check, so the truncation applies to whatever
        // comment the hook leaves.
        super.beforeEntitySavingOrUpdating(customer, replicationContext);
        // Applies on every save or update whatever the source, unlike the chain-node check above.
        // Example: a 600-character comment goes to Util.truncateString with limit 500.
        if (customer.getComment() != null && customer.getComment().length() > 500) {
            customer.setComment(Util.truncateString(customer.getComment(), 500));
        }
    }

    @Override
    public String getChangeId() {
        return "CustomerIncreaseLengthCompatibilityProcessor";
    }
}
