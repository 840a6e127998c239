/*
 * RPC services "currency" and "currencyRate": corporate currencies are saved, checked for a unique code
 * and ISO name, deleted; currency rates are applied (deletions first, open end filled in) and read back.
 */
package resto.front.currency;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.callFailing;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

/**
 * Each test starts the server, saves currencies through the "currency" RPC service and checks the
 * stored entities, or rates through "currencyRate".
 */
class CurrencyServiceTest {

    private static final java.lang.reflect.Type BY_VALUE_CURRENCY = new TypeToken<ByValue<CurrencyEntity>>() {}.getType();
    private static final java.lang.reflect.Type RATES = new TypeToken<List<CurrencyRate>>() {}.getType();

    /**
     * Every text field gets the same first 8 characters of a random UUID behind a different
     * prefix, so neither code nor ISO name clashes with currencies of other tests or earlier runs.
     */
    private static CurrencyEntity newCurrency() {
        final String unique = UUID.randomUUID().toString().substring(0, 8);
        return new CurrencyEntity(Guid.next(), "X" + unique, "gui" + unique, "s" + unique, "c" + unique, "C" + unique);
    }

    /**
     * Returns null when no currency has that id; the check that the refused currency was not
     * stored relies on this.
     */
    private static CurrencyEntity stored(Guid id) {
        return read(() -> RestoServiceLocator.get(EntityManager.class).get(CurrencyEntity.class, id));
    }

    @Test
    void savesChecksAndDeletesCurrencies() {
        server();
        final CurrencyEntity currency = newCurrency();
        call("currency", "saveCurrencyEntity", arg("currency", BY_VALUE_CURRENCY, ByValue.wrap(currency)));
        // Comparing the stored ISO name shows the save reached the entity manager.
        assertEquals(currency.getIsoName(), stored(currency.getId()).getIsoName());

        // another currency with the same code is refused, and so is one with the same ISO name
        final CurrencyEntity sameCode = newCurrency();
        sameCode.setCode(currency.getCode());
        // sameCode shares only the code with the saved currency; all its other fields are fresh,
        // so the refusal can only come from the code.
        callFailing("currency", "saveCurrencyEntity", arg("currency", BY_VALUE_CURRENCY, ByValue.wrap(sameCode)));
        final CurrencyEntity sameName = newCurrency();
        sameName.setIsoName(currency.getIsoName());
        callFailing("currency", "saveCurrencyEntity", arg("currency", BY_VALUE_CURRENCY, ByValue.wrap(sameName)));
        assertEquals(null, stored(sameCode.getId()));
        // the main currency may not take the code of a corporate one either
        callFailing("currency", "saveCurrency", arg("currency", Currency.class,
                new Currency("Y" + currency.getIsoName(), "g", "s", "c", currency.getCode())));

        // The currency is sent as read back from the store, with delete true.
        call("currency", "deleteOrRestore", arg("currency", CurrencyEntity.class, stored(currency.getId())),
                "<delete>true</delete>");
        assertTrue(stored(currency.getId()).isDeleted());
        // a deleted currency no longer holds its code
        call("currency", "saveCurrencyEntity", arg("currency", BY_VALUE_CURRENCY, ByValue.wrap(sameCode)));
        // Saving sameCode now succeeds, since its only other holder is deleted.
        assertNotNull(stored(sameCode.getId()));
        // nor is it restored while another currency holds its code
        callFailing("currency", "deleteOrRestore", arg("currency", CurrencyEntity.class, stored(currency.getId())),
                "<delete>false</delete>");
        // The refused restore leaves the currency deleted.
        assertTrue(stored(currency.getId()).isDeleted());
    }

    @Test
    void appliesAndReadsRates() {
        server();
        final CurrencyEntity currency = newCurrency();
        call("currency", "saveCurrencyEntity", arg("currency", BY_VALUE_CURRENCY, ByValue.wrap(currency)));
        final CurrencyEntity entity = stored(currency.getId());
        // A fixed start date, converted through DateUtils, so getRates below can be asked from the
        // same date.
        final Date from = DateUtils.toDate(java.time.LocalDate.of(2020, 1, 1));
        final CurrencyRate rate = new CurrencyRate(Guid.next(), from, entity, new BigDecimal("2.5"));
        // Empty update and delete lists joined into one argument string, since applyChanges takes
        // all three lists even when only inserts are sent.
        final String empty = arg("ratesToUpdate", RATES, List.of()) + arg("ratesToDelete", RATES, List.of());
        // The inserted rate has no end date; the stored one should come back with the maximal date
        // as its end.
        call("currencyRate", "applyChanges", arg("ratesToInsert", RATES, List.of(rate)), empty);

        // A null dateTo leaves the queried period open at its end, so any rate from the start date
        // on is returned for this currency.
        final Collection<CurrencyRate> rates = call(new TypeToken<Collection<CurrencyRate>>() {}.getType(),
                "currencyRate", "getRates", arg("dateFrom", Date.class, from), arg("dateTo", Date.class, null),
                arg("currency", CurrencyEntity.class, entity));
        // The collection is printed as the failure message, showing what came back when the size
        // is wrong.
        assertEquals(1, rates.size(), String.valueOf(rates));
        final CurrencyRate read = rates.iterator().next();
        // compareTo ignores scale, unlike BigDecimal.equals, so 2.5 still matches if the stored
        // value comes back as, say, 2.50.
        assertEquals(0, new BigDecimal("2.5").compareTo(read.getRate()));
        // a rate without an end is stored up to the maximal date
        assertEquals(DateUtils.MAX_DATE, read.getDateTo());

        // The rate is deleted by sending the copy read back, with empty insert and update lists.
        call("currencyRate", "applyChanges", arg("ratesToInsert", RATES, List.of()),
                arg("ratesToUpdate", RATES, List.of()), arg("ratesToDelete", RATES, List.of(read)));
        final Collection<CurrencyRate> after = call(new TypeToken<Collection<CurrencyRate>>() {}.getType(),
                "currencyRate", "getRates", arg("dateFrom", Date.class, from), arg("dateTo", Date.class, null),
                arg("currency", CurrencyEntity.class, entity));
        // After the deletion the same query finds no rate for this currency.
        assertTrue(after.isEmpty(), String.valueOf(after));
    }
}
