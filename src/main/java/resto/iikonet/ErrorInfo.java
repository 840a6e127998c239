/*
 * Error sent back to the cloud service in reply to a queue command: the error code, the message
 * and a description for the user.
 */
package resto.iikonet;

public class ErrorInfo {
    private final String code;
    private final String message;
    private final String description;

    public ErrorInfo(String code, String message, String description) {
        this.code = code;
        this.message = message;
        this.description = description;
    }

    public String getMessage() {
        return message;
    }
}
