/*
 * Converts the User ediSystem reference between nullable and non-null forms. Upgrade fills a
 * missing or null property with the predefined unspecified guid, and downgrade turns exactly that
 * guid back into null. Any other guid is left alone in both directions, and each method returns
 * true only when it changed the entity.
 */
package resto.edi.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Подставляет неуказанную EDI систему вместо пустой ссылки ediSystem у пользователя
 * и снова обнуляет её при понижении версии модели.
 */
public class UserEdiSystemNotNullAdapter implements ModelChangeAdapter {
    /**
     * The same single-class set is returned for both directions.
     */
    private static final Set<String> CLASS = Collections.singleton("User");
    private static final String CHANGE_ID = "UserEdiSystemNotNullAdapter";
    private static final String EDI_SYSTEM_VALUE_NAME = "ediSystem";

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue user) {
        // Two cases need filling: the property is absent, so tryGetProperty returns null, or it is
        // present but holds null.
        XMLValue ediSystem = user.tryGetProperty(EDI_SYSTEM_VALUE_NAME);
        if (ediSystem == null) {
            // An absent property is created first and then given the unspecified guid.
            ediSystem = user.tryCreateProperty(EDI_SYSTEM_VALUE_NAME);
            ediSystem.setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
            return true;
        } else if (ediSystem.isNull()) {
            ediSystem.setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
            return true;
        }
        // A property that already references a system needs no change.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue user) {
        XMLValue ediSystem = user.tryGetProperty(EDI_SYSTEM_VALUE_NAME);
        // Only the exact unspecified guid is cleared, so a Kontur reference stays and returns
        // false; a user that held the unspecified system before upgrade also comes back as null.
        if (ediSystem != null && ediSystem.getGuidValue() != null &&
                ediSystem.getGuidValue().equals(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId())) {
            ediSystem.setGuidValue(null);
            return true;
        }
        return false;
    }
}
