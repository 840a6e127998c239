/*
 * Upload payload for the iikoCard5 settings exchange. It carries the CRM and server ids passed to
 * UploadRequest, plus a numeric request type and a non-null body string.
 */
package resto.iikonet.iikoCard5Settings;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikonet.UploadRequest;

class IikoCard5SettingsRequest extends UploadRequest {
    private final int requestType;
    @NotNull
    private final String requestBody;

    IikoCard5SettingsRequest(@NotNull String crmId, @Nullable UUID serverId, int requestType, @NotNull String requestBody) {
        super(crmId, serverId);
        this.requestType = requestType;
        this.requestBody = requestBody;
    }
}
