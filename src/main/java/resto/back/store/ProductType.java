/*
 * Lists the kinds of catalogue items: goods, dishes, semi-finished (prepared) products, services,
 * modifiers, outer goods, time rates, and the obsolete petrol kind. Each kind tells whether its
 * products have store balances (accountable) and whether they may have assembly charts.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ProductType implements LocalizableName {
    GOODS("Товар", true, false),
    DISH("Блюдо", false, true),
    PREPARED("Заготовка", true, true),
    SERVICE("Услуга", false, true),
    MODIFIER("Модификатор", false, true),
    OUTER("Внешний товар", false, false),
    RATE("Тариф", false, true),
    @Deprecated
    PETROL("Топливо", true, false);

    private final boolean accountable;
    private final boolean mayHaveAssemblyCharts;

    ProductType(@NotNull String name, boolean accountable, boolean mayHaveAssemblyCharts) {
        this.accountable = accountable;
        this.mayHaveAssemblyCharts = mayHaveAssemblyCharts;
    }

    /** Products of this kind are kept on stores and have balances there. */
    public boolean isAccountable() {
        return accountable;
    }

    public boolean mayHaveAssemblyCharts() {
        return mayHaveAssemblyCharts;
    }
}
