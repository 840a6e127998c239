/*
 * How a return from a customer is processed: the goods go back to the store as goods
 * (RETURN_GOOD), the dish goes back through its assembly chart (RETURN_DISH), or nothing goes back
 * to the store (DO_NOT_RETURN).
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum IncomingReturnedInvoiceProcessingMode implements LocalizableName, EnumeratedAsString {
    RETURN_GOOD("Вернуть товар на склад"),
    RETURN_DISH("Вернуть блюдо на склад"),
    DO_NOT_RETURN("Не возвращать на склад");

    IncomingReturnedInvoiceProcessingMode(@NotNull String name) {
    }
}
