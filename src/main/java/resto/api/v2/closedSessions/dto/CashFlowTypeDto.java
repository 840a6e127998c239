/*
 * Mirrors CashFlowType for the API and maps back from it by name. Each constant stores the name of
 * its CashFlowType, and ID_MAP indexes the constants by that name for lookup.
 */
package resto.api.v2.closedSessions.dto;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.CashFlowType;

public enum CashFlowTypeDto {
    OPERATIONAL(CashFlowType.OPERATIONAL),
    INVESTMENT(CashFlowType.INVESTMENT),
    FINANCE(CashFlowType.FINANCE)
    ;

    /**
     * Maps.uniqueIndex throws on duplicate keys, so two constants must never wrap the same
     * CashFlowType.
     */
    private static final Map<String, CashFlowTypeDto> ID_MAP = Maps.uniqueIndex(Arrays.asList(values()), CashFlowTypeDto::getCashFlowType);
    @NotNull
    private String cashFlowType;

    CashFlowTypeDto(@NotNull CashFlowType cashFlowType) {
        this.cashFlowType = cashFlowType.name();
    }

    @NotNull
    private String getCashFlowType() {
        return cashFlowType;
    }

    @NotNull
    public static CashFlowTypeDto fromCashFlowType(@NotNull CashFlowType cashFlowType) {
        return ID_MAP.get(cashFlowType.name());
    }
}
