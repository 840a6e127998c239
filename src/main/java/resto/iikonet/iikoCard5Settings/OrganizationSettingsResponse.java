/*
 * Loyalty card service settings of an organization: face recognition sign-in settings, guest
 * verification rules and when the settings were last changed.
 */
package resto.iikonet.iikoCard5Settings;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

/**
 * No constructor or setters are declared, so every field keeps its Java default (null, false or 0)
 * unless something outside this class assigns it. The fields are only read here.
 */
public class OrganizationSettingsResponse {
    @Nullable
    private String findFaceAuthorizationToken;
    private boolean findFaceAuthorizationEnabled;
    @Nullable
    private String findFaceOrganizationFolder;
    /**
     * Nullable, so callers must check for null before comparing against it.
     */
    @Nullable
    private BigDecimal findFaceIdentificationThreshold;
    /**
     * These three flags are separate, so each must be checked on its own. Each is false unless
     * set.
     */
    private boolean requireGuestVerification;
    private boolean requireCreateGuestVerification;
    private boolean denyAuthorizationOnVerificationFail;
    /**
     * A primitive long, so an unset value reads as 0, not null.
     */
    private long whenSettingsUpdated;

    @Nullable
    public String getFindFaceAuthorizationToken() {
        return findFaceAuthorizationToken;
    }

    public boolean isFindFaceAuthorizationEnabled() {
        return findFaceAuthorizationEnabled;
    }

    @Nullable
    public String getFindFaceOrganizationFolder() {
        return findFaceOrganizationFolder;
    }

    @Nullable
    public BigDecimal getFindFaceIdentificationThreshold() {
        return findFaceIdentificationThreshold;
    }

    public boolean isRequireGuestVerification() {
        return requireGuestVerification;
    }

    public boolean isRequireCreateGuestVerification() {
        return requireCreateGuestVerification;
    }

    public boolean isDenyAuthorizationOnVerificationFail() {
        return denyAuthorizationOnVerificationFail;
    }

    public long getWhenSettingsUpdated() {
        return whenSettingsUpdated;
    }
}
