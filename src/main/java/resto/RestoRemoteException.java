/*
 * The error another server (or a remote agent) reported for a call made to it: the status, the
 * error text, the remote stack trace and the URL called. The message carries the remote stack
 * trace too, so logs show where the error happened on the other side; the message-only text is
 * the remote error text alone.
 */
package resto;

import org.jetbrains.annotations.Nullable;

public class RestoRemoteException extends RestoException {
    private static final String FORMAT_STRING = "Remote call %s failed with %s: %s%nRemote stack trace:%n%s";

    @Nullable
    private final String status;
    @Nullable
    private final String remoteMessage;
    @Nullable
    private final String remoteStackTrace;
    @Nullable
    private final String url;

    public RestoRemoteException(@Nullable String status, @Nullable String remoteMessage,
                                @Nullable String remoteStackTrace, @Nullable String url) {
        super(Err.class, null, null, null, FORMAT_STRING, FORMAT_STRING, url, status, remoteMessage, remoteStackTrace);
        this.status = status;
        this.remoteMessage = remoteMessage;
        this.remoteStackTrace = remoteStackTrace;
        this.url = url;
    }

    @Nullable
    public String getStatus() {
        return status;
    }

    @Nullable
    public String getRemoteMessage() {
        return remoteMessage;
    }

    @Nullable
    public String getRemoteStackTrace() {
        return remoteStackTrace;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    @Override
    public String getMessageOnly() {
        return remoteMessage;
    }
}
