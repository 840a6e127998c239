/*
 * Wraps a request so that parameters of non-GET requests are recoded, by default repairing UTF-8
 * text that was decoded as ISO-8859-1. Each accessor asks isRecodeNeeded, then either delegates
 * straight to the wrapped request or goes through getParameterValues(true, name). That path
 * recodes body parameters, leaves names found in the query string as they are, and caches the
 * result per name. The full recoded map is built once from those per-name results.
 */
package resto.web.encoding;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleCharacterEncodingWrapper extends HttpServletRequestWrapper {

    /**
     * Holds values per parameter name once read in recoding mode; URL parameters are stored
     * unchanged.
     */
    @NotNull protected final Map<String, String[]> recodedParameterCache = new LinkedHashMap<>();
    /**
     * Set only to FALSE, once a GET request is seen; for other methods it stays null and
     * isPostMethodRecodeNeeded is asked every time.
     */
    protected @Nullable Boolean recodeNeeded = null;
    protected @Nullable Map<String, String[]> cachedRecodedParameterMap = null;


    public SimpleCharacterEncodingWrapper(@NotNull HttpServletRequest request) {
        super(request);
    }


    public @NotNull HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) super.getRequest();
    }


    @Override
    public @Nullable String getParameter(@NotNull String name) {
        // An absent name gives null, an empty value array gives "", and otherwise the first value
        // is returned.
        final String[] values = getParameterValues(name);
        return null == values
                ? null
                : 0 == values.length
                    ? ""
                    : values[0];
    }

    @Override
    public @NotNull Map<String, String[]> getParameterMap() {
        return getParameterMap(isRecodeNeeded());
    }

    @Override
    public @Nullable String[] getParameterValues(String name) {
        return getParameterValues(isRecodeNeeded(), name);
    }


    public @NotNull Map<String, String[]> getParameterMap(boolean needRecode) {
        if (!needRecode)
            return super.getParameterMap();

        if (null == cachedRecodedParameterMap) {
            Map<String, String[]> result = new LinkedHashMap<>();
            Enumeration<String> e = getParameterNames();
            while (e.hasMoreElements()) {
                String name = e.nextElement();
                result.put(name, getParameterValues(needRecode, name));
            }

            // Made unmodifiable because the same instance is returned to every later caller.
            cachedRecodedParameterMap = Collections.unmodifiableMap(result);
        }

        return cachedRecodedParameterMap;
    }

    public @Nullable String[] getParameterValues(boolean needRecode, String name) {
        if (!needRecode)
            return super.getParameterValues(name);

        String[] cachedValue = recodedParameterCache.get(name);
        if (null != cachedValue)
            return cachedValue;

        String[] values = super.getParameterValues(name);
        if (null == values)
            return null;

        // A name present in the query string keeps its value, and is cached as is so the URL check
        // runs once per name.
        if (!isParameterRecodeNeeded(needRecode, name)) {
            recodedParameterCache.put(name, values);
            return values;
        }

        String[] recodedValues = recode(values);
        recodedParameterCache.put(name, recodedValues);
        return recodedValues;
    }


    @Contract("null -> null; !null -> !null")
    protected @Nullable String recode(@Nullable String src) {
        // Empty strings skip recodeNonNull, since converting them yields an empty string again.
        return null == src || src.isEmpty()
                ? src
                : recodeNonNull(src);
    }


    protected @NotNull String recodeNonNull(@NotNull String src) {
        return CharacterEncodingHelper.recodeWrongCharacterEncoding(src);
    }


    @Contract("null -> null; !null -> !null")
    protected @Nullable String[] recode(@Nullable String[] src) {
        if (null == src)
            return null;

        String[] result = new String[src.length];
        for (int i = 0; i < result.length; i++)
            result[i] = recode(src[i]);

        return result;
    }


    protected boolean isParameterRecodeNeeded(boolean needRecode, String name) {
        return needRecode && !CharacterEncodingHelper.isParameterFromUrl(this, name);
    }


    protected boolean isRecodeNeeded() {
        if (null == recodeNeeded) {
            if (CharacterEncodingHelper.isGetMethod(this))
                recodeNeeded = Boolean.FALSE;
            else
                return isPostMethodRecodeNeeded();
        }
        return recodeNeeded;
    }

    protected boolean isPostMethodRecodeNeeded() {
        return true;
    }
}
