/*
 * Stages of a mark-confirmation task, each tied to the internal document statuses it covers.
 * PENDING and UPDATING both map to UPDATING alone. COMPLETED maps to every status except NO_ACK.
 */
package resto.external.egais.model.markinfo;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisMarkConfirmStatus implements LocalizableName, EnumeratedAsString {

    // Задание создано, но ещё не выполнено
    PENDING(EnumSet.of(EgaisInternalDocumentStatus.UPDATING)),

    // Процесс получения и обработки ответов от ЕГАИС
    UPDATING(EnumSet.of(EgaisInternalDocumentStatus.UPDATING)),

    // Задание полностью выполнено
    COMPLETED(EnumSet.complementOf(EnumSet.of(EgaisInternalDocumentStatus.NO_ACK)));

    @NotNull
    private final Set<EgaisInternalDocumentStatus> statuses;

    EgaisMarkConfirmStatus(@NotNull Set<EgaisInternalDocumentStatus> statuses) {

        // The wrapper makes getStatuses return a read-only view. Any attempt to modify it throws
        // UnsupportedOperationException, so no caller can alter the shared mapping of a constant.
        this.statuses = Collections.unmodifiableSet(statuses);
    }

    @NotNull
    public Set<EgaisInternalDocumentStatus> getStatuses() {
        return statuses;
    }
}
