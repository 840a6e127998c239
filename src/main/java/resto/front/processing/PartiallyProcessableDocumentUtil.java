/*
 * Shared rules for partially processable documents: a validation check on the editable and
 * automatic flags, and the reset applied to a duplicated document.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.ValidationInfo;

public class PartiallyProcessableDocumentUtil {

    private PartiallyProcessableDocumentUtil() {}

    /**
     * Adds an error only when the document is neither editable nor automatic. Only automatic
     * documents may therefore be non-editable; an editable or automatic document adds nothing.
     */
    public static void validate(final @NotNull PartiallyProcessableDocument<?, ?> document, final @NotNull ValidationInfo validationInfo) {
        if (!document.isEditable() && !document.isAutomatic()) {
            validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.ManualDocumentCanNotBeMadeUnmodifiable));
        }
    }

    /**
     * Подготовка документа при дублировании: документ становится редактируемым, неавтоматическим
     * и теряет привязку к сессии.
     * @param document документ для дублирования
     */
    public static <T extends PartiallyProcessableDocument<?, ?>> T fillDocumentForDuplication(final @NotNull T document) {
        document.setEditable(true);
        document.setAutomatic(false);
        // Clearing the session detaches the copy from the session that produced the original.
        document.setSessionId(null);
        return document;
    }
}
