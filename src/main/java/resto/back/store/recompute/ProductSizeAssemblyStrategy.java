/*
 * How an assembly chart treats dish sizes: COMMON uses one chart for every size, scaled by the
 * size's amount factor; SPECIFIC lets each chart row name the sizes it applies to.
 */
package resto.back.store.recompute;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ProductSizeAssemblyStrategy implements LocalizableName {
    COMMON("Общая для всех размеров"),
    SPECIFIC("Своя для каждого размера");

    ProductSizeAssemblyStrategy(@NotNull String name) {
    }
}
