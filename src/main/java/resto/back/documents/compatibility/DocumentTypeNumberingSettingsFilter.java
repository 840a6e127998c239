/*
 * Filters raw entities-update XML on downgrade, in place of the entity-level filtering of its
 * deprecated parent. It builds one predicate for DocumentNumberingSettings that matches settings
 * whose documentType is one of the configured types. It then passes the class-to-predicate map to
 * the shared BaseDowngradableRawEntitiesUpdateFilter helper and returns its result.
 */
package resto.back.documents.compatibility;

import java.util.HashMap;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import resto.back.compatibility.BaseDowngradableRawEntitiesUpdateFilter;
import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.db.upgrade.XMLValue;

public abstract class DocumentTypeNumberingSettingsFilter extends DocumentTypeNumberingSettingsFilteringProcessor
        implements BaseDowngradableRawEntitiesUpdateFilter {

    protected DocumentTypeNumberingSettingsFilter(@NotNull final String changeId,
                                                  @NotNull final DocumentType... documentTypes) {
        super(changeId, documentTypes);
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entitiesUpdate) {
        final var filteredClassesAndPredicates = new HashMap<String, Predicate<XMLValue>>();
        // The map is keyed by simple class name; a settings element with no documentType child, or
        // a null one, never matches, and a match compares each enum constant's name with the
        // element's text exactly.
        filteredClassesAndPredicates.put(
                DocumentNumberingSettings.class.getSimpleName(),
                settingsXml -> {
                    final var documentTypeProperty = settingsXml.tryGetChild("documentType");
                    return documentTypeProperty != null
                            && !documentTypeProperty.isNull()
                            && documentTypes.stream()
                            .map(Enum::name)
                            .anyMatch(type -> type.equals(documentTypeProperty.getStringValue()));
                }
        );
        return BaseDowngradableRawEntitiesUpdateFilter.Helper.downgrade(entitiesUpdate, filteredClassesAndPredicates);
    }
}
