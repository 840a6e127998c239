/*
 * Fills in a missing currency code on an incoming Corporation before it is saved or updated. The
 * code is taken from the currency of the locally stored corporation, read through
 * CorporationService, and is copied only when both currencies share the same ISO name.
 */
package resto.front.currency.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.front.currency.Currency;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Замена значения кода валюты null на код текущей валюты
 * */
public class CurrencyCodeProcessor extends AbstractDataProcessor<Corporation> {
    protected CurrencyCodeProcessor() {
        super(Corporation.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull Corporation entity,
                                             ReplicationContext replicationContext) {
        Currency originalCurrency = CorporationService.getCorporation().getCurrency();
        // With no local currency there is nothing to copy from, so the incoming entity is left as
        // received.
        if(originalCurrency == null){
            return;
        }
        // An existing code is never overwritten, and a currency with a different ISO name keeps
        // its null code.
        if ((entity.getCurrency().getCode() == null)
                && originalCurrency.getIsoName().equals(entity.getCurrency().getIsoName())){
            entity.getCurrency().setCode(originalCurrency.getCode());
        }
    }

    @Override
    public String getChangeId() {
        return "CurrencyCodeProcessor";
    }
}
