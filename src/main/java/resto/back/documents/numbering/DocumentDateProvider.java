/*
 * Supplies a date element of a document number, formatted with a DateTimeFormatter pattern given
 * by the caller.
 */
package resto.back.documents.numbering;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;

class DocumentDateProvider implements NumberElementValueProvider {

    private final DateTimeFormatter fmt;

    DocumentDateProvider(String pattern) {
        // ofPattern rejects an invalid pattern with IllegalArgumentException at construction, not
        // at first use.
        this.fmt = DateTimeFormatter.ofPattern(pattern);
    }

    @Override
    public @NotNull String getValue(@NotNull DocumentType documentType,
                                    @Nullable AbstractDocument<?> document) {
        // Without a document, the date is a default for the document type rather than a field of a
        // document.
        final ZonedDateTime docDate = document != null
                ? document.getDateTimeIncoming()
                : getDefaultDateTimeFor(documentType);
        return fmt.format(docDate);
    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc,
                                  @NotNull AbstractDocument<?> currentDoc) {
        // A change is judged by business day, not by the incoming date and time that getValue
        // formats; having no previous document counts as changed.
        return prevDoc == null || !prevDoc.getBizDay().equals(currentDoc.getBizDay());
    }

    private static @NotNull ZonedDateTime getDefaultDateTimeFor(@NotNull DocumentType documentType) {
        // MENU_CHANGE defaults to the same time tomorrow in the system default zone; every other
        // type uses the current time.
        switch (documentType) {
            case MENU_CHANGE:
                return ZonedDateTime.now().plusDays(1);
            default:
                return ZonedDateTime.now();
        }
    }
}
