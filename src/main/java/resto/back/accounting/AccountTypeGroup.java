/*
 * Balance-sheet group of an account type: assets, liabilities, equity, or income and expenses.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum AccountTypeGroup implements LocalizableName {
    ASSETS("Активы"),
    LIABILITIES("Обязательства"),
    EQUITY("Капитал"),
    INCOME_EXPENSES("Доходы и расходы");

    AccountTypeGroup(@NotNull String name) {
    }
}
