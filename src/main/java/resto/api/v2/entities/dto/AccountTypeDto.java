/*
 * Mirrors the back-end AccountType values as an API enum. Each constant stores the name of its
 * AccountType, and constants are looked up by that name. fromAccountType turns a back-end type
 * into its API constant, or rejects it with an error shown to the caller.
 */
package resto.api.v2.entities.dto;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.back.accounting.AccountType;

public enum AccountTypeDto {

    CASH(AccountType.CASH),

    ACCOUNTS_RECEIVABLE(AccountType.ACCOUNTS_RECEIVABLE),

    DEBTS_OF_EMPLOYEES(AccountType.DEBTS_OF_EMPLOYEES),

    CURRENT_ASSET(AccountType.CURRENT_ASSET),

    OTHER_CURRENT_ASSET(AccountType.OTHER_CURRENT_ASSET),

    INVENTORY_ASSETS(AccountType.INVENTORY_ASSETS),

    EMPLOYEES_LIABILITY(AccountType.EMPLOYEES_LIABILITY),

    ACCOUNTS_PAYABLE(AccountType.ACCOUNTS_PAYABLE),

    CLIENTS_LIABILITY(AccountType.CLIENTS_LIABILITY),

    OTHER_CURRENT_LIABILITY(AccountType.OTHER_CURRENT_LIABILITY),

    LONG_TERM_LIABILITY(AccountType.LONG_TERM_LIABILITY),

    EQUITY(AccountType.EQUITY),

    COST_OF_GOODS_SOLD(AccountType.COST_OF_GOODS_SOLD),

    INCOME(AccountType.INCOME),

    EXPENSES(AccountType.EXPENSES),

    OTHER_INCOME(AccountType.OTHER_INCOME),

    OTHER_EXPENSES(AccountType.OTHER_EXPENSES);

    /**
     * Keyed by the name each constant stores, so "CASH" maps to CASH. Guava's uniqueIndex fails
     * class loading if two constants share a name, and the map it returns cannot be changed.
     */
    public static final Map<String, AccountTypeDto> ID_MAP = Maps.uniqueIndex(
            Arrays.asList(AccountTypeDto.values()),
            AccountTypeDto::getAccountType);

    @NotNull
    private String accountType;

    AccountTypeDto(@NotNull AccountType accountType) {
        // Only the name is kept, so matching is done by name rather than by the enum value itself.
        this.accountType = accountType.name();
    }

    @NotNull
    public static AccountTypeDto fromAccountType(@NotNull AccountType type) {

        // A type whose name is missing from ID_MAP is rejected with a message naming it, instead
        // of returning null.
        if (ID_MAP.get(type.name()) == null) {
            throw new DisplayableApiException(String.format("Unsupported account type '%s'", type.name()));
        }
        return ID_MAP.get(type.name());
    }

    @NotNull
    public String getAccountType() {
        return accountType;
    }
}
