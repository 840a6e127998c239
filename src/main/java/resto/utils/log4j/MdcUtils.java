/*
 * Keeps per-thread logging values (request token and short token, user id and login, client IP,
 * access-log data, request flag, method name, format string, stack-trace wrapper) in the Log4J MDC
 * under fixed string keys, each with a typed getter and setter. Every setter goes through put, so
 * a null value removes the key. Context lets the whole MDC be copied on one thread and replayed
 * onto another with mergeContext. Short tokens are derived from full tokens by calcHashCode plus
 * URL-safe Base64, either directly or through a shared cache that also reports whether a mapping
 * is new.
 */
package resto.utils.log4j;

import java.io.Serializable;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.zip.CRC32;

import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.rpc.RequestCallIdHelper;
import resto.utils.Pair;
import resto.utils.exceptions.StacktraceWrapperException;

/**
 * Утилиты микширования данных в мэппинге диагностического контекста Log4J.
 */
public final class MdcUtils {

    /**
     * Created through the caller-detecting factory, so its name is this class's name; used only
     * for debug messages about short-token mapping.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Public so other code can use the same MDC key that getStacktraceWrapper and
     * putStacktraceWrapper use.
     */
    public static final String STACKTRACE_WRAPPER = "stacktraceWrapper";

    /**
     * Serializable snapshot of one thread's MDC map, made by cloneContext and applied by
     * mergeContext.
     */
    public static class Context implements Serializable {

        private static final long serialVersionUID = 13304_946220_228L;

        /**
         * Never null after construction: it is either a fresh empty table or a copy of the MDC
         * table.
         */
        @NotNull
        private Hashtable context;

        // -------------------------------------------------------------------------------------------------------------

        private Context(@Nullable final Hashtable context) {
            // The MDC may have no table yet, so an empty one is used and mergeContext can still
            // iterate it.
            if (context == null) {
                this.context = new Hashtable();
            } else {
                // Copies the table so later MDC changes on the source thread do not show up in the
                // snapshot; the values themselves are shared, not copied.
                this.context = (Hashtable) context.clone();
            }
        }
    }

    /**
     * Shared by all threads. Its compute result is used as a (short token, newly mapped) pair, and
     * remindMappedToken is passed in to log a mapping that already exists.
     */
    @NotNull
    private static final MappedTokensCache MAPPED_REQUEST_TOKENS_CACHE =
            new MappedTokensCache(MdcUtils::generateShortToken, null, MdcUtils::remindMappedToken);

    // -----------------------------------------------------------------------------------------------------------------

    public static Context cloneContext() {
        // Captures the calling thread's current MDC entries.
        return new Context(MDC.getContext());
    }

    /**
     * Adds or overwrites each saved entry in the current thread's MDC. Keys that exist only on the
     * current thread are left as they are.
     */
    public static void mergeContext(final Context context) {
        for (final Object objEntry : context.context.entrySet()) {
            final Map.Entry<String, ?> entry = (Map.Entry<String, ?>) objEntry;
            MDC.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Removes every key on this thread, including any merged from a Context.
     */
    public static void forgetContext() {
        MDC.clear();
    }

    @Nullable
    public static String getRequestToken() {
        return (String) MDC.get("requestToken");
    }

    public static void putRequestToken() {
        // Builds a new request id and derives its short token directly, without going through the
        // cache.
        String token = RequestCallIdHelper.newRequestId().toString();
        putRequestToken(token, generateShortToken(token));
    }

    public static void putRequestToken(@Nullable final String token, @Nullable final String shortToken) {
        put("requestToken", token);
        put("requestShortToken", shortToken);
    }

    /**
     * Stores the token and a short token taken from the cache. A null token skips the cache and
     * removes both keys.
     */
    public static void putRequestToken(@Nullable final String token, final boolean logIfNewlyMapped) {
        put("requestToken", token);
        Optional<Pair<String, Boolean>> shortTokenMapping =
                Optional.ofNullable(token)
                        .map(MAPPED_REQUEST_TOKENS_CACHE::compute);
        String shortToken = shortTokenMapping.map(Pair::getFirstStrict).orElse(null);
        put("requestShortToken", shortToken);

        // When there is no token, the mapping is treated as not new, so nothing is logged.
        boolean isNewlyMapped = shortTokenMapping.map(Pair::getSecondStrict).orElse(false);
        if (LOG.isDebugEnabled() && logIfNewlyMapped && isNewlyMapped) {
            LOG.debug(String.format("Mapped request token to a shortened one: %s -> %s",
                    token, getRequestShortToken()));
        }
    }

    @NotNull
    public static String generateShortToken(@NotNull final String token) {
        // Six bytes encode to exactly 8 Base64 characters with no padding, because 6 is a multiple
        // of 3.
        int hashCodeLength = 6;
        byte[] hashCode = calcHashCode(token, hashCodeLength);
        String shortToken = Base64.getUrlEncoder().encodeToString(hashCode);

        return shortToken;
    }

    @NotNull
    public static String generateShortToken(@NotNull final Guid token) {
        // Lower-casing with Locale.ROOT makes the same Guid always give the same short token,
        // whatever the case of toString and the default locale.
        return generateShortToken(token.toString().toLowerCase(Locale.ROOT));
    }

    @Nullable
    public static String getRequestShortToken() {
        return (String) MDC.get("requestShortToken");
    }

    /**
     * Returns n bytes that depend on the whole string: CRC32 seeds them, then a pass over the
     * characters mixes them in. Throws IllegalArgumentException when n is below 1.
     */
    public static byte[] calcHashCode(@NotNull final String source, final int n) {
        if (n <= 0) {
            throw new IllegalArgumentException(
                    String.format("Argument n cannot be less than 1, however %d supplied.", n));
        }

        byte[] result = new byte[n];

        {
            // Seed: byte i is the low 8 bits of the CRC shifted right by i bits. For n = 6, that
            // gives shifts 0 through 5.
            CRC32 crc = new CRC32();
            crc.update(source.getBytes());
            long crcValue = crc.getValue();
            for (int i = 0; i < n; i++) {
                result[i] = (byte) (crcValue >>> (i % 32));
            }
        }

        // Walks the characters from last to first, cycling j over 0..n-1. Each byte is XORed with
        // (previous byte × 37 + char), so every byte depends on the ones before it. For an empty
        // string the loop does not run and only the CRC seed is returned.
        int current = 1;
        int j = 0;
        for (int i = source.length() - 1; i >= 0; i--) {
            if (j >= result.length) {
                j = 0;
            }
            result[j] ^= (byte) (current * 37 + source.charAt(i));
            current = result[j++];
        }

        return result;
    }

    @Nullable
    public static Guid getUserId() {
        return (Guid) MDC.get("userId");
    }

    public static void putUserId(@Nullable final Guid id) {
        put("userId", id);
    }

    @Nullable
    public static String getUserLogin() {
        return (String) MDC.get("userLogin");
    }

    public static void putUserLogin(@Nullable final String login) {
        put("userLogin", login);
    }

    @Nullable
    public static String getClientIp() {
        return (String) MDC.get("clientIp");
    }

    public static void putClientIp(@Nullable final String ip) {
        put("clientIp", ip);
    }

    public static Map<String, String> getAccessLogData() {
        //noinspection unchecked
        return (Map<String, String>) MDC.get("accessLogData");
    }

    public static void putAccessLogData(@Nullable final Map<String, String> data) {
        put("accessLogData", data);
    }

    /**
     * A missing key counts as false.
     */
    public static boolean isRequest() {
        return Optional.ofNullable((Boolean) MDC.get("isRequest"))
                .orElse(false);
    }

    public static void putIsRequest(@Nullable final Boolean isRequest) {
        put("isRequest", isRequest);
    }

    public static void putServiceMethodName(@Nullable final String method) {
        put("methodName", method);
    }

    @Nullable
    public static String getFormatString() {
        return (String) MDC.get("formatString");
    }

    public static void putFormatString(@Nullable final String formatString) {
        put("formatString", formatString);
    }

    @Nullable
    public static StacktraceWrapperException getStacktraceWrapper() {
        return (StacktraceWrapperException) MDC.get(STACKTRACE_WRAPPER);
    }

    public static void putStacktraceWrapper(@Nullable final StacktraceWrapperException stub) {
        put(STACKTRACE_WRAPPER, stub);
    }

    @Deprecated
    public static void putStackraceWrapper(@Nullable final StacktraceWrapperException stub) {
        putStacktraceWrapper(stub);
    }

    /**
     * Removing on null keeps a value from earlier on the thread from lingering and being logged
     * with later messages.
     */
    private static void put(@NotNull final String key, @Nullable final Object value) {
        if (value == null) {
            MDC.remove(key);
        } else {
            MDC.put(key, value);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private static void remindMappedToken(final String token, final String shortToken) {
        // Callback for the cache when a token already has a mapping; it only logs, and only when
        // debug is on.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Request token already mapped to short token: %s -> %s",
                    token, shortToken));
        }
    }
}
