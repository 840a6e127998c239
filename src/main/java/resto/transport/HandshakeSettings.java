/*
 * Holds seven handshake settings as private fields, filled in one go by the public constructor;
 * the protected no-argument constructor, marked for the resto.db layer, leaves every field null.
 */
package resto.transport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class HandshakeSettings {

    @ConstructorWithoutArgs
    protected HandshakeSettings() {
    }

    public HandshakeSettings(
        @NotNull String rmsVersion,
        @NotNull Long timeZoneInMinutes,
        @Nullable String transportServiceUrl,
        @NotNull String crmId,
        @NotNull String hwId,
        @NotNull Guid installationId,
        @NotNull String installationPath)
    {
        this.rmsVersion = rmsVersion;
        this.timeZoneInMinutes = timeZoneInMinutes;
        this.transportServiceUrl = transportServiceUrl;
        this.crmId = crmId;
        this.hwId = hwId;
        this.installationId = installationId;
        this.installationPath = installationPath;
    }

    @NotNull private String rmsVersion;
    /**
     * Boxed, so it can be null after the no-argument constructor.
     */
    @NotNull private Long timeZoneInMinutes;
    /**
     * The only field the constructor accepts as null.
     */
    @Nullable private String transportServiceUrl;
    @NotNull private String crmId;
    @NotNull private String hwId;
    @NotNull private Guid installationId;
    @NotNull private String installationPath;
}
