/*
 * Strips from a corporation's default document times every entry whose key is not the name of a
 * current DocumentType constant. process returns true only when at least one entry was removed,
 * and only in that case is the stored map replaced.
 */
package resto.replication.rms;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.RmsModelChangeAdapter;

public class UnsupportedDocumentTypesInCorporationRmsAdapter implements RmsModelChangeAdapter {

    /**
     * Filled once from DocumentType.values(), so a key is kept only when its string value equals a
     * constant name exactly, case included.
     */
    private static final Set<String> SUPPORTED_DOCUMENT_TYPES = new HashSet<>();

    static {
        for (DocumentType document : DocumentType.values()) {
            SUPPORTED_DOCUMENT_TYPES.add(document.name());
        }
    }

    @Override
    @NotNull
    public Set<String> getClasses() {
        return CLASSES;
    }

    @Override
    public boolean process(@NotNull XMLValue corporation) {
        XMLValue documentTimesProperty = corporation.tryGetProperty(
                "documentSettings/defaultDocumentTimes");

        if (documentTimesProperty == null || documentTimesProperty.isNull()) {
            return false;
        }

        // Entries are removed from a copy, and the copy is written back only when removeIf
        // reported a removal.
        Map<XMLValue, XMLValue> timeByDocumentType = new HashMap<>(
                documentTimesProperty.getMapValue());
        boolean changed = timeByDocumentType.entrySet()
                .removeIf(entry -> !SUPPORTED_DOCUMENT_TYPES.contains(entry.getKey().getStringValue()));

        if (changed) {
            documentTimesProperty.setMapValue(timeByDocumentType);
        }

        return changed;
    }

    private static final Set<String> CLASSES = Collections.singleton("Corporation");
}
