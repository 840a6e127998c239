/*
 * Exposes the remote "currencyRate" service, which reads and changes rates through the
 * CurrencyRateTable singleton. getRates finds the rates whose interval overlaps the requested one,
 * for one currency or for all. getRatesForFront calls it from the start of the current business
 * day with no end and maps each result to a CurrencyRateDto. applyChanges deletes first, then
 * inserts, then updates; inserts and updates are first given a maximum end date and sorted longest
 * period first.
 */
package resto.front.currency;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.front.CafeSetup;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

/**
 * Сервис для работы с курсами валют.
 */
@RemoteService(name = "currencyRate")
public class CurrencyRateService {

    // Рейты к сохранению сортируются так, что рейты, покрывающие больший период, идут в начале списка,
    // при равной длине периода - по дате начала.
    public static final Comparator<CurrencyRate> RATES_TO_SAVE_COMPARATOR = (o1, o2) -> {
        // o2 is measured before o1, which gives descending length: a 30-day rate sorts ahead of a
        // 1-day rate. When lengths are equal, the earlier dateFrom goes first.
        int result = Long.compare(o2.getDateInterval().getLengthMillis(), o1.getDateInterval().getLengthMillis());
        if (result == 0) {
            result = o1.getDateFrom().compareTo(o2.getDateFrom());
        }

        return result;
    };

    /**
     * Возвращает список курсов валют.
     * @return список курсов валют
     */
    @Op
    @UsesDB
    public static Collection<CurrencyRate> getRates(@Arg("dateFrom") @NotNull Date dateFrom,
                                                    @Arg("dateTo") @Nullable Date dateTo,
                                                    @Arg("currency") @Nullable CurrencyEntity currency) {
        CurrencyRateTable rateTable = CurrencyRateTable.getInstance();

        // A null currency means all currencies, handled by the list variant with a null key.
        if (currency == null) {
            return rateTable.getAllByIntersectionList(null, dateFrom, dateTo);
        }

        return rateTable.getAllByIntersection(currency, dateFrom, dateTo);
    }

    @UsesDB
    public static Collection<CurrencyRateDto> getRatesForFront() {
        // Gets the start of the business day that contains the current moment, according to the
        // cafe's settings. A null dateTo leaves the range open at the end.
        Date businessDay = CafeSetup.getCafe().getBusinessDateSettings().getStartOfDay(new Date());
        Collection<CurrencyRate> currencyRates = CurrencyRateService.getRates(businessDay, null, null);
        return currencyRates.stream().map(CurrencyRateDto::new).collect(Collectors.toList());
    }

    /*
    * Удаляет рейты, сохраняет новые и обновляет существующие.
    */
    @Op(waitFlush = true)
    public static void applyChanges(@Arg("ratesToInsert") @NotNull List<CurrencyRate> ratesToInsert,
                                    @Arg("ratesToUpdate") @NotNull List<CurrencyRate> ratesToUpdate,
                                    @Arg("ratesToDelete") @NotNull List<CurrencyRate> ratesToDelete) {
        CurrencyRateTable rateTable = CurrencyRateTable.getInstance();

        // Deletions run before any insert or update, so removed rates are gone before the new ones
        // are placed.
        for (CurrencyRate rate : ratesToDelete) {
            rateTable.deleteItem(rate.getId(), true);
        }

        prepareRates(ratesToInsert);
        for (CurrencyRate rate : ratesToInsert) {
            rateTable.insertItem(rate, true);
        }

        prepareRates(ratesToUpdate);
        for (CurrencyRate rate : ratesToUpdate) {
            rateTable.insertOrUpdateItem(rate, true);
        }
    }


    // 1. Незаданную дату окончания заменяем на максимальную.
    // 2. Сортируем по длине, сначала большие.
    private static void prepareRates(@NotNull List<CurrencyRate> rates) {
        // Changes the passed rates themselves and sorts the caller's list in place, so the list
        // must be modifiable.
        for (CurrencyRate rate: rates){
            if(rate.getDateTo() == null){
                //CHECKSTYLE:OFF
                rate.setDateTo(DateUtils.MAX_DATE);
                //CHECKSTYLE:ON
            }
        }

        rates.sort(RATES_TO_SAVE_COMPARATOR);
    }
}
