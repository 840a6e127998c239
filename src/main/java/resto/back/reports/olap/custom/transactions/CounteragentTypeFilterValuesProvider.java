/*
 * Supplies counteragent-type filter values for accounts. Each type is mapped to the accounts whose
 * account type carries it, and then some types are widened so that a filter value also matches
 * related accounts. Every enum constant is offered as a value.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.CounteragentType;
import resto.back.reports.olap.engine.impl.filter.PersistedEntityFilterValuesProvider;

class CounteragentTypeFilterValuesProvider extends PersistedEntityFilterValuesProvider<Account, CounteragentType> {

    public CounteragentTypeFilterValuesProvider() {
        // Groups the accounts by account.getType().getCounteragentType().
        super(Account.class, account -> account.getType().getCounteragentType());
    }

    @NotNull
    @Override
    protected Multimap<CounteragentType, Account> getValueToEntityMap(boolean includeDeleted) {
        // Accounts of types NONE and COUNTERAGENT are then added under SUPPLIER, EMPLOYEE and
        // CLIENT, so filtering by any of these also matches them.
        final Multimap<CounteragentType, Account> valueToEntityMap = super.getValueToEntityMap(includeDeleted);

        // Все без контрагента
        valueToEntityMap.putAll(CounteragentType.SUPPLIER, valueToEntityMap.get(CounteragentType.NONE));
        valueToEntityMap.putAll(CounteragentType.EMPLOYEE, valueToEntityMap.get(CounteragentType.NONE));
        valueToEntityMap.putAll(CounteragentType.CLIENT, valueToEntityMap.get(CounteragentType.NONE));

        // Все с любым контрагентом
        valueToEntityMap.putAll(CounteragentType.SUPPLIER, valueToEntityMap.get(CounteragentType.COUNTERAGENT));
        valueToEntityMap.putAll(CounteragentType.EMPLOYEE, valueToEntityMap.get(CounteragentType.COUNTERAGENT));
        valueToEntityMap.putAll(CounteragentType.CLIENT, valueToEntityMap.get(CounteragentType.COUNTERAGENT));

        // к внутренним поставщикам добавляются все счета поставщиков
        valueToEntityMap.putAll(CounteragentType.INTERNAL_SUPPLIER, valueToEntityMap.get(CounteragentType.SUPPLIER));

        // INTERNAL_SUPPLIER takes SUPPLIER's entries after both widening steps, so it also holds
        // the NONE and COUNTERAGENT accounts; doing that step earlier would leave them out.
        return valueToEntityMap;
    }

    @NotNull
    @Override
    protected Collection<CounteragentType> loadValues() {
        // All constants are offered, including NONE and COUNTERAGENT.
        return Lists.newArrayList(CounteragentType.values());
    }
}
