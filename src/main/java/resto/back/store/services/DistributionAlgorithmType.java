/*
 * How the additional expenses of an invoice are spread over its stock rows: not chosen yet, in
 * proportion to the rows' sums, or in proportion to their amounts.
 */
package resto.back.store.services;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DistributionAlgorithmType implements LocalizableName {
    DISTRIBUTION_NOT_SPECIFIED("Не задан"),
    DISTRIBUTION_BY_SUM("Пропорционально сумме"),
    DISTRIBUTION_BY_AMOUNT("Пропорционально количеству");

    DistributionAlgorithmType(@NotNull String name) {
    }
}
