/*
 * Counterpart of the CafeSetup filter for serialized Corporation objects, working on the
 * "documentSettings/defaultDocumentTimes" map. The listed document types are handed to
 * UpgradableMapKeysFilter as the map keys to filter. The saved map is read from the Corporation
 * already stored under the serialized value's id. Key strings are converted back to DocumentType
 * by enum name.
 */
package resto.back.documents.compatibility;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.compatibility.UpgradableMapKeysFilter;
import resto.back.documents.DocumentType;
import resto.back.store.DefaultDocumentTime;
import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;

public abstract class DocumentTypeTimeCorporationSettingsFilter extends UpgradableMapKeysFilter<DocumentType, DefaultDocumentTime>
{
    @NotNull
    private final String changeId;

    /**
     * Serialized class name this filter applies to; only Corporation is handled.
     */
    private static final Set<String> CLASSES = Sets.newHashSet("Corporation");

    protected DocumentTypeTimeCorporationSettingsFilter(@NotNull String changeId, @NotNull DocumentType... documentTypes)
    {
        // The settings path differs from the CafeSetup filter ("documentSettings" instead of
        // "docSettings"), matching Corporation's own property name.
        super(CLASSES, "documentSettings/defaultDocumentTimes", Arrays.stream(documentTypes).map(Enum::name).collect(Collectors.toSet()), DefaultDocumentTime.class);
        this.changeId = changeId;
    }

    @Override
    @NotNull
    public String getChangeId()
    {
        return changeId;
    }

    @Nullable
    @Override
    protected Map<DocumentType, DefaultDocumentTime> getSavedObjectMapFieldValue(@NotNull XMLValue entity) {

        // The result is null when the Corporation is not stored yet or has no document settings.
        // Both getters are checked before the map is read.
        Corporation corporation = RestoServiceLocator.get(EntityManager.class).get(Corporation.class, entity.getId());
        return (corporation != null && corporation.getDocumentSettings() != null)
                ? corporation.getDocumentSettings().getDefaultDocumentTimes()
                : null;
    }

    @NotNull
    @Override
    protected DocumentType convertStringToKey(@NotNull String keyStr)
    {
        // The name must exactly match a DocumentType constant, otherwise valueOf throws
        // IllegalArgumentException.
        return DocumentType.valueOf(keyStr);
    }
}
