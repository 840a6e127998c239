/*
 * Produces the Guid used as a request call id. It can derive that id from an external correlation
 * id, reconcile a header id with an XML id, or generate a random one.
 */
package resto.rpc;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Guid;
import resto.utils.RandomUtils;
import resto.utils.log4j.RestoLogger;

public class RequestCallIdHelper {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    public static Guid parseOrGenerateRequestId(@Nullable String externalCorrelationId) {
        // A null, empty or whitespace-only correlation id gets a fresh random id instead.
        if (StringUtils.isBlank(externalCorrelationId)) {
            return newRequestId();
        }

        // Only a string of exactly Guid.ID_STR_LENGTH characters is tried as a formatted id. Any
        // other length goes straight to a name-based Guid built from a fixed prefix plus the
        // input.
        if (externalCorrelationId.length() != Guid.ID_STR_LENGTH) {
            // Well not a UUID, let's generate one based on correlationId
            return Guid.named("NamedRequestCallId:" + externalCorrelationId);
        }

        try {
            // Could be formatted UUID
            return Guid.parseUUID(externalCorrelationId);
        } catch (RuntimeException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("", e);
            }

            return Guid.named("NamedRequestCallId:" + externalCorrelationId);
        }
    }

    @NotNull
    public static Guid newRequestIdIfNull(@Nullable String callIdHeader, @Nullable Guid callIdXml) {
        // Precedence: if both ids are absent, a random one is generated. If only one is present,
        // that one is used, and the header is parsed first.
        if (callIdHeader == null && callIdXml == null) {
            return newRequestId();
        }

        if (callIdHeader == null) {
            return callIdXml;
        }

        if (callIdXml == null) {
            return Guid.parseUUID(callIdHeader);
        }

        // When both are present, the header must equal the XML id's formatted text exactly, as a
        // case-sensitive string comparison. Otherwise a RestoException names both values.
        if (callIdHeader.equals(callIdXml.format())) {
            return callIdXml;
        }

        throw RestoException.format("Call id mismatch: %s != %s", callIdHeader, callIdXml);
    }

    @NotNull
    public static Guid newRequestIdIfNull(@Nullable Guid id) {
        return id == null ? newRequestId() : id;
    }

    @NotNull
    public static Guid newRequestId() {
        return Guid.randomGuid(RandomUtils.NON_BLOCKING_SECURE_RANDOM);
    }
}
