/*
 * The logger of completed REST API calls (response headers and bodies at trace level), kept apart
 * from the class loggers so that the logging configuration can switch it on alone.
 */
package resto.utils.log4j;

public final class RestApiCompletionLogger {
    public static final RestoLogger LOG = RestoLogger.getLogger(RestApiCompletionLogger.class);

    private RestApiCompletionLogger() {
    }
}
