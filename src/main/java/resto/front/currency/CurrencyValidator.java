/*
 * Checks that a currency's code and ISO name do not clash with any other non-deleted currency
 * entity or with the corporation's main currency. It throws on the first problem found, and it
 * skips a currency that is itself marked deleted.
 */
package resto.front.currency;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoException;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

public class CurrencyValidator {
    public static void validate(@NotNull CurrencyInfo currency) {
        if (currency.isDeleted()) {
            // Удаленная валюта не проверяется
            return;
        }
        //CHECKSTYLE:OFF
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        //CHECKSTYLE:ON

        CurrencyInfo mainCurrency = CorporationService.getCorporation().getCurrency();

        // Candidates are all non-deleted entities. When the checked value is itself an entity, its
        // own id is removed, so re-saving it unchanged does not clash with itself.
        Stream<CurrencyEntity> otherCurrencyEntities = em.getAll(CurrencyEntity.class).stream().filter(ce -> !ce.isDeleted());
        if (currency instanceof CurrencyEntity) {
            CurrencyEntity currencyEntity = (CurrencyEntity) currency;
            otherCurrencyEntities = otherCurrencyEntities.filter(ce -> !Objects.equals(ce.getId(), currencyEntity.getId()));
        }
        List<CurrencyInfo> otherCurrencies = otherCurrencyEntities.map(ce -> (CurrencyInfo) ce).collect(Collectors.toList());
        // The main currency is added only when the checked currency is not the main one, so the
        // main currency is never compared with itself.
        if (!currency.isMain()) {
            otherCurrencies.add(mainCurrency);
        }

        // An empty code is allowed and skipped. A non-empty code already used by another currency
        // raises a displayable, localized message that names the code.
        if (StringUtils.isNotEmpty(currency.getCode()) && otherCurrencies.stream().anyMatch(cur -> StringUtils.equals(cur.getCode(), currency.getCode()))) {
            throw new DisplayableException(String.format(
                    LocalizationUtil.getMessage(RestoServerErrors.CurrencyValidator_CodeNotUnique),
                    currency.getCode()));
        }

        // The ISO name is mandatory and a missing one throws a plain RestoException. Because this
        // check runs first, the uniqueness test below never sees an empty name.
        if (StringUtils.isEmpty(currency.getIsoName())) {
            throw RestoException.format("ISO name is not set in currency %s.", currency);
        }

        if (otherCurrencies.stream().anyMatch(cur -> StringUtils.equals(cur.getIsoName(), currency.getIsoName()))) {
            throw DisplayableException.error(RestoServerErrors.CurrencyValidator_NameNotUnique);
        }
    }
}
