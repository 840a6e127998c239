/*
 * Rewrites the currency of an incoming Corporation before it is saved or updated: an ISO name of
 * "RUB_wo_KOP" becomes "RUB", and in that case a zero minimum denomination is raised to one. The
 * base class hook runs first, then the incoming currency is edited in place.
 */
package resto.front.currency.compatibility;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.front.currency.Currency;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class CorrectCurrentCurrencyCompatibilityProcessor extends AbstractDataProcessor<Corporation> {

    protected CorrectCurrentCurrencyCompatibilityProcessor() {
        super(Corporation.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull Corporation incomingCorporation, ReplicationContext replicationContext) {
        super.beforeEntitySavingOrUpdating(incomingCorporation, replicationContext);
        Currency incomingCurrency = incomingCorporation.getCurrency();
        if (incomingCurrency.getIsoName().equals("RUB_wo_KOP")) {
            incomingCurrency.setIsoName("RUB");
            // Only a zero value is replaced, so 0 becomes 1 while 0.10 stays. compareTo is used so
            // that 0.00 also counts as zero, which equals would not treat as equal to
            // BigDecimal.ZERO.
            if(incomingCurrency.getMinimumDenomination().compareTo(BigDecimal.ZERO) == 0){
                incomingCurrency.setMinimumDenomination(BigDecimal.ONE);
            }
        }
    }

    @Override
    public String getChangeId() {
        return "CorrectCurrentCurrencyCompatibilityProcessor";
    }
}
