/*
 * Thrown by the cloud service v1 API while the local delivery API is disabled in the server
 * settings; IikoBizExceptionMappers answers it with a fixed JSON error body.
 */
package resto.api.v1.exception;

import resto.api.v1.IikoBizApiService;

public class IikoBizRestNotEnabledException extends RuntimeException {

    public IikoBizRestNotEnabledException() {
        super(IikoBizApiService.API_NOT_ENABLED_MESSAGE);
    }
}
