/*
 * Authorization request payload that adds the upload type and hardware identifier to the base
 * request; it always uses the two-argument base constructor, so force reload is never set.
 */
package resto.iikonet.authorization;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikonet.UploadRequest;
import resto.iikonet.UploadType;

/**
 * Запрос на авторизацию в iikoBiz Cloud.
 */
public class AuthorizationUploadRequest extends UploadRequest {

    private final UploadType uploadType;

    @NotNull
    private final String hwId;

    /**
     * No null checks are made here; the annotations only document the expected arguments.
     */
    public AuthorizationUploadRequest(@NotNull String clientId, @Nullable UUID knownServerId, @NotNull UploadType uploadType, @NotNull String hwId) {
        super(clientId, knownServerId);
        this.uploadType = uploadType;
        this.hwId = hwId;
    }

    public UploadType getUploadType() {
        return uploadType;
    }

    @NotNull
    public String getHwId() {
        return hwId;
    }
}
