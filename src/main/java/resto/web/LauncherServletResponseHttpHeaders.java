/*
 * Holds the names of the HTTP response headers the launcher servlet may set; each constant carries
 * its header string, which getName returns.
 */
package resto.web;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public enum LauncherServletResponseHttpHeaders {
    /**
     * Возвращается только при ответе с кодом 401 (SC_UNAUTHORIZED)
     */
    AUTH_FAILURE_REASON_CODE("X-Resto-AuthFailureReasonCode");

    @NotNull
    private String name;

    LauncherServletResponseHttpHeaders(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
