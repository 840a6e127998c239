/*
 * Moves P&L amounts booked without a conception onto the rows of the same date and department that
 * do have one, then drops the conception-less row. process first indexes every null-conception
 * key, then attaches each concrete key to the null key built from its date and department, and
 * finally handles each null key in turn. For one null key, the income totals of its sibling rows
 * become weights. Each account amount of the null row is split by those weights and added into the
 * siblings' AmountMaps, and the null row is removed from the shared data map.
 */
package resto.back.reports.pnl;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.accounting.dao.pnl.DateDepartmentConceptionStructure;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

/**
 * Обработчик данных P&L, распределяющий суммы с null-Conception по ключам с конкретной Conception
 * с теми же датой и отделом.
 */
public class SpreadingProfitAndLossDataProcessor implements ProfitAndLossDataProcessor<DateDepartmentConceptionStructure> {

    @Override
    public void process(Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> data) {
        // Maps each null-conception key to its siblings, which are the keys with a concrete
        // conception and the same date and department. A null key without siblings keeps an empty
        // list.
        Map<DateDepartmentConceptionStructure, List<DateDepartmentConceptionStructure>> spreadData = new HashMap<DateDepartmentConceptionStructure, List<DateDepartmentConceptionStructure>>();

        // Сначала находим все ключи с null-Conception
        for (DateDepartmentConceptionStructure structure: data.keySet()) {
            if (structure.getConception() == null) {
                spreadData.put(structure, new ArrayList<DateDepartmentConceptionStructure>());
            }
        }

        // Каждый ключ с не-null-Conception добавляем к ключу с null-Conception с теми же датой и отделом
        for (DateDepartmentConceptionStructure structure: data.keySet()) {
            if (structure.getConception() != null) {
                // The lookup builds a fresh key with a null conception, so it relies on
                // DateDepartmentConceptionStructure equality covering date, department and
                // conception. A concrete key whose date and department have no null row is left
                // untouched.
                List<DateDepartmentConceptionStructure> spreadDataSet = spreadData.get(new DateDepartmentConceptionStructure(structure.getDate(), structure.getDepartment(), null));
                if (spreadDataSet != null) {
                    spreadDataSet.add(structure);
                }
            }
        }

        // Iterates spreadData rather than data because processNullConceptionKey removes entries
        // from data. Siblings of different null keys never overlap, since they differ in date or
        // department, so the order of null keys does not change the result.
        for (DateDepartmentConceptionStructure nullConceptionKey: spreadData.keySet()) {
            processNullConceptionKey(data, spreadData, nullConceptionKey);
        }
    }

    /**
     * Обрабатываем для одного ключа с null-Conception.
     */
    private void processNullConceptionKey(Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> data, Map<DateDepartmentConceptionStructure, List<DateDepartmentConceptionStructure>> spreadData, DateDepartmentConceptionStructure nullConceptionKey) {
        AmountMap<Account, BigDecimal> nullAmounts = data.get(nullConceptionKey); // эти суммы с null-Conception, их и распределяем
        if (nullAmounts == null || nullAmounts.isEmpty()) {
            return;
        }

        // Достаем все ключи с конкретной Conception, которые соответствуют ключу с null-Conception
        List<DateDepartmentConceptionStructure> allNotNullKeys = spreadData.get(nullConceptionKey);
        if (allNotNullKeys.isEmpty()) {
            return; // Если нет ключей для распределения, суммы с null-Conception остаются как есть
        }

        // ключи с не-null-Conception должны разделить между собой nullAmounts
        HashMap<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> notNullDataForThisConception = new HashMap<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>>();

        for (DateDepartmentConceptionStructure notNullKey: allNotNullKeys) {
            // Only this null key's siblings are passed on, so the weights come from this date and
            // department alone.
            notNullDataForThisConception.put(notNullKey, data.get(notNullKey));
        }

        // веса для распределения
        Map<DateDepartmentConceptionStructure, BigDecimal> spreadWeightByKey = getSpreadWeights(notNullDataForThisConception);

        int keysNum = allNotNullKeys.size();

        // Sibling AmountMaps are changed in place. The weights were computed before this call, so
        // the amounts being added do not feed back into them.
        distributeAmounts(data, nullAmounts, allNotNullKeys, spreadWeightByKey, keysNum); // разделяем по весу

        // Removal happens only after a spread. With no amounts or no siblings the method returned
        // earlier and the null row stays in data.
        data.remove(nullConceptionKey);
    }

    /**
     * Распределяет суммы в соответствии с соответствующими значениями spreadWeightByKey
     */
    private void distributeAmounts(Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> data, AmountMap<Account, BigDecimal> nullAmounts, List<DateDepartmentConceptionStructure> allNotNullKeys, Map<DateDepartmentConceptionStructure, BigDecimal> spreadWeightByKey, int keysNum) {
        // Each account of the null row is spread on its own, reusing the same weights. Example:
        // the null row holds 90 on an account and two siblings weigh 100 and 200; the siblings
        // receive about 30 and 60, subject to DecimalUtils.MATH_MONEY_STRATEGY.
        for (Map.Entry<Account, BigDecimal> accountAmountEntry : nullAmounts.getAmounts().entrySet()) {
            BigDecimal diff = accountAmountEntry.getValue();
            if (DecimalUtils.isNullOrZero(diff)) {
                continue; // распределять нечего
            }
            Account currentAccount = accountAmountEntry.getKey(); // Текущий счет для распределения

            BigDecimal[] weights =  new BigDecimal[keysNum];

            // weights[i] and diffs[i] follow the order of allNotNullKeys, which is what lets
            // diffs[i] be written back to the matching key below.
            for (int i = 0; i < keysNum; ++i) {
                weights[i] = DecimalUtils.guardNulls(spreadWeightByKey.get(allNotNullKeys.get(i)));
            }

            BigDecimal[] diffs = DecimalUtils.distributeProportionally(diff, weights, DecimalUtils.MATH_MONEY_STRATEGY);

            // пишем полученные распределения
            for (int i = 0; i < keysNum; ++i) {
                data.get(allNotNullKeys.get(i)).add(currentAccount, diffs[i]);
            }
        }
    }

    /**
     * Веса, по которым распределяются суммы в соответствии с выручкой
     * @return ключам отображаем на веса для распределения
     */
    private Map<DateDepartmentConceptionStructure, BigDecimal> getSpreadWeights(Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> data) {

        Map<DateDepartmentConceptionStructure, BigDecimal> result = Maps.newHashMap();

        boolean notZeroExists = false;

        for (DateDepartmentConceptionStructure key: data.keySet()) {
            if (key == null) {
                continue;
            }

            // The weight is the absolute income total, so a sibling with negative net income still
            // draws a positive share. For example, income totals 100 and -200 give weights 100 and
            // 200.
            BigDecimal amount = getTotalByKey(data, key).abs();

            result.put(key, amount);

            if (!notZeroExists && amount.signum() != 0) {
                notZeroExists = true;
            }
        }

        // When every sibling has zero income, all proportional weights would be zero, so every key
        // gets the same constant weight instead. With three siblings, each then receives a third.
        // TEN matters only because the weights are equal and non-zero.
        if (!notZeroExists) {
            // Все суммы с выручкой - нулевые. Тогда будем распределять по равным весам.
            result.clear();
            for (DateDepartmentConceptionStructure key : data.keySet()) {
                if (key == null) {
                    continue;
                }

                result.put(key, BigDecimal.TEN);
            }
        }

        return result;
    }

    /**
     * Sums only accounts of type INCOME and ignores other account types. Example: INCOME 100 and
     * INCOME -30 plus an expense of 500 give 70. An absent or empty row counts as zero.
     */
    @NotNull
    private BigDecimal getTotalByKey(Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> data, DateDepartmentConceptionStructure key) {
        AmountMap<Account, BigDecimal> amounts = data.get(key);
        if (amounts == null || amounts.isEmpty()) {
            return BigDecimal.ZERO;
        }

        BigDecimal result = BigDecimal.ZERO;

        for (Map.Entry<Account, BigDecimal> accountAmountEntry: amounts.getAmounts().entrySet()) {
            Account account = accountAmountEntry.getKey();
            BigDecimal amount = accountAmountEntry.getValue();

            if (account.getType() != AccountType.INCOME) {
                continue;
            }

            result = result.add(amount);
        }

        return result;
    }
}
