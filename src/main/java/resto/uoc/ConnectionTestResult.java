/*
 * Result of checking the server's registration in the transport service: success, and the error
 * kind when it failed (empty otherwise).
 */
package resto.uoc;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public class ConnectionTestResult {
    private final boolean success;
    @NotNull
    private final String message;

    protected ConnectionTestResult() {
        this.success = false;
        this.message = "";
    }

    public ConnectionTestResult(boolean success, @NotNull String message) {
        this.success = success;
        this.message = message;
    }
}
