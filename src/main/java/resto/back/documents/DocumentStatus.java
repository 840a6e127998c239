/*
 * Lists the life-cycle states of a back-office document: new (saved, not yet processed), processed
 * (its transactions are in the books) and deleted.
 */
package resto.back.documents;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DocumentStatus implements LocalizableName {
    NEW("Непроведен"),
    PROCESSED("Проведен"),
    DELETED("Удален");

    DocumentStatus(@NotNull String name) {
    }
}
