/*
 * Time table of the currency rates, keyed by currency: for each currency, the rate in force over
 * each period. Served as a server component; getInstance returns it.
 */
package resto.front.currency;

import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.core.RestoServiceLocator;

public class CurrencyRateTable extends TimeTable<CurrencyEntity, CurrencyRate> {

    public CurrencyRateTable(TimeTableItemDaoFactory itemDaoFactory) {
        super(CurrencyRate.class, CurrencyRate.CURRENCY, itemDaoFactory);
    }

    public static CurrencyRateTable getInstance() {
        return RestoServiceLocator.get(CurrencyRateTable.class);
    }
}
