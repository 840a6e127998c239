/*
 * Immutable carrier for the answer to a proxied request, linked to it by requestId and holding the
 * status code, multi-valued headers and body text. The two internal-error fields hold a failure
 * message and stack trace, but the shown constructors set both to null. newGatewayTimeout builds a
 * plain-text 504 response whose body is the caller's message.
 */
package resto.net.proxy.dto;

import com.google.common.base.MoreObjects;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ProxiedResponseDto {

    @NotNull private final Guid requestId;
    private final int httpStatus;
    @NotNull private final Map<String, List<String>> headers;
    @NotNull private final String body;
    @Nullable
    private final String internalErrorMessage;
    @Nullable
    private final String internalErrorStackTrace;

    /**
     * The publicInSharp = true flag is set on the annotation, yet in Java this constructor stays
     * protected and leaves every field null or zero.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProxiedResponseDto() {
        requestId = null;
        httpStatus = 0;
        headers = null;
        body = null;
        internalErrorMessage = null;
        internalErrorStackTrace = null;
    }

    public ProxiedResponseDto(@NotNull final Guid requestId, final int httpStatus, @NotNull final Map<String, List<String>> headers, @NotNull final String body) {
        this.requestId = requestId;
        this.httpStatus = httpStatus;
        this.headers = headers;
        this.body = body;
        this.internalErrorMessage = null;
        this.internalErrorStackTrace = null;
    }

    public static ProxiedResponseDto newGatewayTimeout(@NotNull final Guid id, @NotNull final String message) {
        // LinkedHashMap keeps header insertion order, and the Content-Type value sits in an
        // immutable singleton list, so that inner list cannot change later even though the map
        // can.
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        headers.put("Content-Type", Collections.singletonList("text/plain"));
        // HTTP_GATEWAY_TIMEOUT is 504, and the message becomes the body, so getBody returns
        // exactly the text the caller passed in.
        return new ProxiedResponseDto(id, HttpURLConnection.HTTP_GATEWAY_TIMEOUT, headers, message);
    }

    @NotNull
    public Guid getRequestId() {
        return requestId;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    @NotNull
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @NotNull
    public String getBody() {
        return body;
    }

    @Nullable
    public String getInternalErrorMessage() {
        return internalErrorMessage;
    }

    @Nullable
    public String getInternalErrorStackTrace() {
        return internalErrorStackTrace;
    }

    @Override
    public String toString() {
        // Only the body length is printed, and the internal-error fields are left out.
        return MoreObjects.toStringHelper(this)
                .add("id", requestId)
                .add("statusCode", httpStatus)
                .add("headers", headers)
                .add("bodyLength", body.length())
                .toString();
    }
}
