/*
 * A step applied to the account balances of a profit and loss report after they are selected and
 * before the report is built; it may change the map in place.
 */
package resto.back.reports.pnl;

import java.math.BigDecimal;
import java.util.Map;

import resto.back.accounting.Account;
import resto.utils.collect.AmountMap;

public interface ProfitAndLossDataProcessor<K> {

    void process(Map<K, AmountMap<Account, BigDecimal>> data);
}
