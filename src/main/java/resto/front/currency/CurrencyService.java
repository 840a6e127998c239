/*
 * Exposes the remote "currency" service. saveCurrency validates a currency and sets it as the
 * corporation's main currency. saveCurrencyEntity unwraps a currency entity, validates it against
 * the others and stores it through the EntityManager. deleteOrRestore flips the deleted flag,
 * then validates the currency when it is restored.
 */
package resto.front.currency;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.rpc.RemoteService;

/**
 * Сервис для работы с валютами.
 */
@RemoteService(name = "currency")
public class CurrencyService {

    /**
     * Сохраняет основную валюту.
     * @param currency добавляемая (сохраняемая) валюта
     */
    @Op
    public static void saveCurrency(@Arg("currency") @NotNull Currency currency) {
        // Validation throws on an empty ISO name or a duplicate code or ISO name, so on failure
        // the corporation is left unchanged.
        CurrencyValidator.validate(currency);
        Corporation corporation = CorporationService.getCorporation();
        corporation.setCurrency(currency);
    }

    /**
     * Сохранить Валюту из справочника корпоративных валют
     * @param currencyWrapper валюта
     */
    @Op
    public static void saveCurrencyEntity(@Arg("currency") @NotNull ByValue<CurrencyEntity> currencyWrapper) {
        CorporationService.getCorporation().getCurrency();
        // The wrapper delivers the currency by value; it is validated before the EntityManager
        // stores it.
        final CurrencyEntity currency = currencyWrapper.value();
        CurrencyValidator.validate(currency);
        //CHECKSTYLE:OFF
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        //CHECKSTYLE:ON
        em.mergeSaveOrUpdate(currency);
    }

    @Op
    public static void deleteOrRestore(@Arg("currency") @NotNull CurrencyEntity currency, @Arg("delete") boolean delete) {
        currency.setDeleted(delete);
        // A restored currency is validated once it is no longer deleted, since the validator
        // skips deleted ones.
        if (!delete) {
            CurrencyValidator.validate(currency);
        }
    }
}
