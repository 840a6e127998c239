/*
 * Failure of a request to the cloud service's REST exchange: the request could not be encoded or
 * sent, or the service answered with an error.
 */
package resto.iikonet;

public class IikoNetClientException extends RuntimeException {

    public IikoNetClientException(String message) {
        super(message);
    }

    public IikoNetClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
