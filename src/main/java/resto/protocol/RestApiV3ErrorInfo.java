/*
 * Collects validation errors and warnings while walking a request, tracking the XPath of the
 * current node. instance() creates the root with two new lists, and add() and array() derive child
 * views whose XPath is extended but which share those same lists. error() and warn() therefore
 * accumulate everything into the root's lists, whichever view they are called on.
 */
package resto.protocol;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Function;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Класс, хранящий в себе список ошибок и предупреждений запроса.
 */
public class RestApiV3ErrorInfo {
    @Language("XPath")
    @NotNull
    private final String xPath;
    @NotNull
    private final List<RestApiError> errors;
    @NotNull
    private final List<RestApiError> warnings;

    private RestApiV3ErrorInfo(@Language("XPath") @NotNull String xPath,
                               @NotNull List<RestApiError> errors,
                               @NotNull List<RestApiError> warnings) {
        this.xPath = xPath;
        this.errors = errors;
        this.warnings = warnings;
    }

    @NotNull
    public RestApiV3ErrorInfo add(@Language("XPath") @NotNull String nodeName) {
        // Shares the parent's lists instead of copying them. Example:
        // instance("/req").add("order") has path "/req/order".
        return new RestApiV3ErrorInfo(String.format("%s/%s", xPath, nodeName), errors, warnings);
    }

    @NotNull
    public RestApiV3ErrorInfo array(@NotNull String name, int num) {
        // The index is written as given, so array("items", 2) on "/req" gives "/req/items[2]".
        return new RestApiV3ErrorInfo(String.format("%s/%s[%d]", xPath, name, num), errors, warnings);
    }

    @NotNull
    public static RestApiV3ErrorInfo instance(@Language("XPath") @NotNull String xPathField) {
        return new RestApiV3ErrorInfo(xPathField, Lists.newArrayList(), Lists.newArrayList());
    }

    public void error(@Language("XPath") @Nullable String subPath, @NotNull Function<String, RestApiError> func) {
        if (subPath == null) {
            // The function receives the full XPath, such as p -> RestApiError.back(p).format(...),
            // so the built error records where it occurred.
            errors.add(func.apply(xPath));
        } else{
            errors.add(func.apply(String.format("%s/%s", xPath, subPath)));
        }
    }

    public void warn(@Language("XPath") @Nullable String subPath, @NotNull Function<String, RestApiError> func) {
        if (subPath == null) {
            warnings.add(func.apply(xPath));
        } else {
            warnings.add(func.apply(String.format("%s/%s", xPath, subPath)));
        }
    }

    @NotNull
    public String getxPath() {
        return xPath;
    }

    @NotNull
    public List<RestApiError> getErrors() {
        // Returns the live shared list, so later error() calls on any related view still show up
        // in it.
        return errors;
    }

    @NotNull
    public List<RestApiError> getWarnings() {
        return warnings;
    }
}
