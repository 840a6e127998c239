/*
 * Immutable base for requests sent to iiko.Biz: it carries the client identifier, an optional
 * server identifier cached on the client, and a force-reload flag that subclasses extend with
 * their own payload.
 */
package resto.iikonet;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Запрос на выгрузку данных в iiko.Biz.
 */
public class UploadRequest {

    @NotNull
    private final String clientId; // Идентификатор клиента для определения затребованных данных на стороне сервера

    @Nullable
    private final UUID knownServerId; // Закэшированный на стороне клиента идентификатор сервера.

    /**
     * Only the three-argument constructor can set this flag; the two-argument constructor always
     * leaves it false.
     */
    private final boolean forceReload;

    public UploadRequest(@NotNull String clientId, @Nullable UUID knownServerId) {
        this(clientId, knownServerId, false);
    }

    public UploadRequest(@NotNull String clientId, @Nullable UUID knownServerId, boolean forceReload) {
        this.clientId = clientId;
        this.knownServerId = knownServerId;
        this.forceReload = forceReload;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @Nullable
    public UUID getKnownServerId() {
        return knownServerId;
    }

    public boolean isForceReload() {
        return forceReload;
    }
}
