/*
 * The logger of the API activity (incoming REST requests and their outcome), kept apart from the
 * class loggers so that the logging configuration can route it to its own file.
 */
package resto.utils.log4j;

public final class ActivityLogger {
    public static final RestoLogger LOG = RestoLogger.getLogger(ActivityLogger.class);

    private ActivityLogger() {
    }
}
