/*
 * Immutable carrier for one outgoing HTTP request to be proxied: request id, method, URL,
 * multi-valued headers, body text, two timeouts, and the moment the object was built. The public
 * constructor stamps the creation time itself, while the protected no-argument constructor leaves
 * every field null or zero for the @DataClass machinery to fill in. toString prints the creation
 * time in ISO form and reports only the body length.
 */
package resto.net.proxy.dto;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class ProxiedRequestDto {

    @NotNull private final Guid requestId;
    @NotNull private final String method;
    @NotNull private final String url;
    @NotNull private final Map<String, List<String>> headers;
    @NotNull private final String body;
    @NotNull private final Date dateCreated;
    /**
     * Both timeouts are stored as given, in milliseconds, with no range check, so zero or negative
     * values pass through unchanged.
     */
    private final long connectTimeoutMillis;
    private final long readTimeoutMillis;

    @ConstructorWithoutArgs
    protected ProxiedRequestDto() {
        requestId = null;
        method = null;
        url = null;
        headers = null;
        body = null;
        dateCreated = null;
        connectTimeoutMillis = 0;
        readTimeoutMillis = 0;
    }

    public ProxiedRequestDto(@NotNull final Guid requestId, @NotNull final String method, @NotNull final String url, @NotNull final Map<String, List<String>> headers, @NotNull final String body, final long connectTimeoutMillis, final long readTimeoutMillis) {
        this.requestId = requestId;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        // The creation time comes from the clock at construction rather than from a parameter, so
        // two objects built from equal arguments can still differ in dateCreated.
        this.dateCreated = new Date();
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @NotNull
    public Guid getRequestId() {
        return requestId;
    }

    @NotNull
    public String getMethod() {
        return method;
    }

    @NotNull
    public String getUrl() {
        return url;
    }

    @NotNull
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @NotNull
    public String getBody() {
        return body;
    }

    @NotNull
    public Date getDateCreated() {
        return dateCreated;
    }

    public long getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public long getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    @Override
    public String toString() {
        // The body length is logged instead of the body, so large payloads stay out of the output,
        // while the header map is printed in full.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("dateCreated", DateUtils.DATETIME_ISO_FORMAT.format(dateCreated))
                .add("method", method)
                .add("url", url)
                .add("headers", headers)
                .add("body.length()", body.length())
                .toString();
    }
}
