/*
 * Turns a test exception name into a deliberately thrown exception, so each exception-building
 * path can be triggered on demand. Every recognized name throws, and an unrecognized name only
 * logs at debug level and returns normally. The extra arguments are used only by the case for the
 * fixed GUID string.
 */
package resto.utils;

import java.net.SocketTimeoutException;
import java.util.IllegalFormatConversionException;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.Err;
import resto.MissingOrderIdException;
import resto.RestoException;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

public class ExceptionTestUtil {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String DUPLICATE_ORDER_PAYMENT_EVENT_ID = "b515c04a-f656-4df8-8f34-013f78605743";

    /**
     * message must not be null, because a switch on a null String throws NullPointerException
     * before any case is chosen.
     */
    public static void assertNewTestException(@NotNull final String message, final Object... args) {
        switch (message) {
            //wrong printf data format => IllegalFormatConversionException
            case "IllegalFormatConversionException": {
                // The exception is constructed directly with conversion 'd' and String.class,
                // without running a real format call.
                throw new IllegalFormatConversionException('d', String.class);
            }
            case "RestoException.code": {
                throw RestoException.code(Err.RMS_44702_1).format("Test exception with code: %s", message);
            }
            case "RestoException.wrap2": {
                Exception e = new IllegalArgumentException("Something wrong");
                // Unlike wrap1 below, this variant also attaches an error code to the wrapped
                // exception.
                throw RestoException.wrap(e, Err.RMS_44702_1).format("Test wrapped exception with code: %s", message);
            }
            case "DisplayableException.cause": {
                Exception e = new IllegalArgumentException("Something wrong");
                throw DisplayableException.message(RestoServerErrors.Error_parameter_must_be_empty, message).cause(e);
            }
            case "DisplayableException.format": {
                // Here %d receives the int 2, so the format call is valid.
                throw DisplayableException.message(RestoServerErrors.Error_parameter_must_be_empty, message).format("Some details: %d", 2);
            }
            case "RestoException.wrap1": {
                Exception e = new IllegalArgumentException("Something wrong");
                throw RestoException.wrap(e).format("Test wrapped exception: %s", message);
            }
            case "RestoException.format": {
                throw RestoException.format("Test exception: %s", message);
            }
            case "DisplayableException.message": {
                // Combines a localized title, a localized body, an error code and a timeout cause
                // in one builder chain.
                throw DisplayableException.message(RestoServerErrors.Service_call_has_been_interrupted)
                        .messageBody(LocalizationUtil.getMessage(RestoServerErrors.Error_unknown_parameter, message))
                        .code(Err.CONNECT_RMS_44702_3)
                        .cause(new SocketTimeoutException("Something new"));
            }

            case "DisplayableException.error": {
                throw DisplayableException.error(RestoServerErrors.Error_parameter_must_be_empty, message);
            }
            case "DisplayableException.build5e": {
                Exception e2 = new SocketTimeoutException("Something stalled");
                String op2 = LocalizationUtil.getMessage(RestoServerErrors.Error_unknown_parameter, message);
                throw DisplayableException.build(e2, Err.CONNECT_RMS_44702_3, op2, RestoServerErrors.Error_parameter_must_be_empty, message);
            }
            case "DisplayableException.build5w": {
                Exception e2 = new IllegalArgumentException("Something fishy");
                String op2 = LocalizationUtil.getMessage(RestoServerErrors.Error_unknown_parameter, message);
                // Same as build5e but passes true where build5e passes an error code, and uses a
                // non-timeout cause.
                throw DisplayableException.build(e2, true, op2, RestoServerErrors.Error_parameter_must_be_empty, message);
            }
            case "DisplayableException.build5s": {
                Exception e2 = new SocketTimeoutException("Something stalled");
                String op2 = LocalizationUtil.getMessage(RestoServerErrors.Error_unknown_parameter, message);
                DisplayableException e3 = DisplayableException.build(e2, Err.CONNECT_RMS_44702_3, op2, RestoServerErrors.Error_parameter_must_be_empty, message);
                // The suppressed exception is added before throwing, so it travels with e3.
                e3.addSuppressed(RestoException.format("Some suppressed details"));
                throw e3;
            }
            // The constant can serve as a case label because it is a compile-time constant String.
            case DUPLICATE_ORDER_PAYMENT_EVENT_ID: {
                // Requires at least two args with a Guid first; otherwise an
                // ArrayIndexOutOfBoundsException or ClassCastException is thrown in place of the
                // intended exception.
                Guid orderId = (Guid)args[0];
                final Object entityWithOrderId = args[1];
                throw new MissingOrderIdException(orderId, entityWithOrderId);
            }
            default: {
                // The level check avoids running String.format when debug logging is off.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("allow-test-exceptions=true, but following name does not recognized as exception name: %s", message));
                }
                //do nothing
            }
        }
    }
}
