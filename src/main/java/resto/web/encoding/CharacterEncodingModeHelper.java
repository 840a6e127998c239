/*
 * Keeps the per-request encoding mode in request attributes: a passthrough flag, the request
 * wrapper and the request it wraps. createRequestWrapper builds a ModalCharacterEncodingWrapper
 * that recodes only while passthrough is off, and records both objects on the underlying request;
 * cleanupRequestWrapper removes those two records. Code holding either the wrapper or the raw
 * request can then find the wrapper, the raw request and the mode through the same attributes.
 */
package resto.web.encoding;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.web.JspHelper;

public class CharacterEncodingModeHelper {

    public static final String ATTR_CHARACTER_ENCODING_MODE_PASSTHROUGH = "CharacterEncodingMode.passthrough";
    public static final String ATTR_CHARACTER_ENCODING_MODE_ORIGINAL_REF = "CharacterEncodingMode.originalRef";
    public static final String ATTR_CHARACTER_ENCODING_MODE_WRAPPER_REF = "CharacterEncodingMode.wrapperRef";

    private static final Logger LOG = Logger.getLogger(CharacterEncodingModeHelper.class);

    private static final String MSG_WRAPPER_REQUIRED =
            String.format(
                    "Action require installed %s in filter chain.",
                    ModalCharacterEncodingWrapper.class.getName()
            );


    public static boolean setPassthoughCharacterEncodingMode(@NotNull HttpServletRequest request) {
        return setPassthoughCharacterEncodingMode(request, true);
    }

    public static boolean dropPassthoughCharacterEncodingMode(@NotNull HttpServletRequest request) {
        return setPassthoughCharacterEncodingMode(request, false);
    }

    @NotNull
    public static HttpServletRequest getOriginal(@NotNull HttpServletRequest request) {
        // Falls back to the given request when no original was recorded, for example when no
        // wrapper was created for it.
        HttpServletRequest result = getPreservedOriginal(request);
        return  null == result ? request : result;
    }

    public static boolean isPassthroughCharacterEncodingMode(@NotNull ServletRequest request) {
        return Boolean.TRUE.equals(
                request.getAttribute(ATTR_CHARACTER_ENCODING_MODE_PASSTHROUGH)
        );
    }

    /**
     * Returns the flag as it was before the change, so a caller can switch passthrough on for a
     * section and restore the earlier value afterwards; a missing attribute reads as false.
     */
    public static boolean setPassthoughCharacterEncodingMode(@NotNull HttpServletRequest request, boolean enable) {
        boolean previousValue = isPassthroughCharacterEncodingMode(request);
        request.setAttribute(ATTR_CHARACTER_ENCODING_MODE_PASSTHROUGH, enable);
        return previousValue;
    }

    public static @Nullable ModalCharacterEncodingWrapper getWrapper(@NotNull HttpServletRequest request) {
        return (ModalCharacterEncodingWrapper) request.getAttribute(ATTR_CHARACTER_ENCODING_MODE_WRAPPER_REF);
    }

    public static @Nullable HttpServletRequest getPreservedOriginal(@NotNull HttpServletRequest request) {
        return (HttpServletRequest) request.getAttribute(ATTR_CHARACTER_ENCODING_MODE_ORIGINAL_REF);
    }

    public static ModalCharacterEncodingWrapper createRequestWrapper(@NotNull HttpServletRequest request) {
        ModalCharacterEncodingWrapper wrapper =
                new ModalCharacterEncodingWrapper(
                        request,
                        req -> !isPassthroughCharacterEncodingMode(req),
                        CharacterEncodingHelper::makeWrongCharacterEncoding
                );
        request.setAttribute(ATTR_CHARACTER_ENCODING_MODE_WRAPPER_REF, wrapper);
        request.setAttribute(ATTR_CHARACTER_ENCODING_MODE_ORIGINAL_REF, request);

        return wrapper;
    }

    public static void cleanupRequestWrapper(@NotNull HttpServletRequest request) {
        request.removeAttribute(ATTR_CHARACTER_ENCODING_MODE_WRAPPER_REF);
        request.removeAttribute(ATTR_CHARACTER_ENCODING_MODE_ORIGINAL_REF);
    }


    /**
     * Logs only when no wrapper is recorded on this request, that is, createRequestWrapper was not
     * called for it or its records were removed.
     */
    public static void warningWrapperRequired(@NotNull HttpServletRequest request) {
        if (null == getWrapper(request))
            LOG.warn(MSG_WRAPPER_REQUIRED);
    }


    /**
     * Reads the unwrapped request's parameter map, so values appear as the container decoded them,
     * without the wrapper's recoding.
     */
    public static @NotNull String formatOriginalParameters(@NotNull HttpServletRequest request) {
        return JspHelper.formatParameters(
                getOriginal(request)
                        .getParameterMap()
        );
    }
}
