/*
 * Drives UpgradableMapKeysFilter over the "docSettings/defaultDocumentTimes" map of serialized
 * CafeSetup objects, using the given document types as the keys to filter. Subclasses supply the
 * change id and the types. The base class calls getSavedObjectMapFieldValue to read the map from
 * the stored CafeSetup with the same id. It calls convertStringToKey to turn serialized key names
 * back into DocumentType constants.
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
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.front.CafeSetup;

public abstract class DocumentTypeTimeCafeSetupSettingsFilter extends UpgradableMapKeysFilter<DocumentType, DefaultDocumentTime>
{
    @NotNull
    private final String changeId;

    /**
     * These are class names as they appear in the serialized data; only CafeSetup values are
     * handled.
     */
    private static final Set<String> CLASSES = Sets.newHashSet("CafeSetup");

    protected DocumentTypeTimeCafeSetupSettingsFilter(@NotNull String changeId, @NotNull DocumentType... documentTypes)
    {
        // Types are passed by enum name because serialized keys are strings. convertStringToKey
        // reverses this, so the two must stay symmetric.
        super(CLASSES, "docSettings/defaultDocumentTimes", Arrays.stream(documentTypes).map(Enum::name).collect(Collectors.toSet()), DefaultDocumentTime.class);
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

        // The stored CafeSetup is looked up by the serialized value's id. If there is no such
        // entity, or it has no doc settings, the method returns null instead of failing.
        CafeSetup setup = RestoServiceLocator.get(EntityManager.class).get(CafeSetup.class, entity.getId());
        return setup != null && setup.getDocSettings() != null ? setup.getDocSettings().getDefaultDocumentTimes() : null;
    }

    @NotNull
    @Override
    protected DocumentType convertStringToKey(@NotNull String keyStr)
    {
        // Enum.valueOf throws IllegalArgumentException for a name with no matching DocumentType
        // constant.
        return DocumentType.valueOf(keyStr);
    }
}
