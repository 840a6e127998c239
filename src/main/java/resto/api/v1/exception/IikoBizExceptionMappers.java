/*
 * JAX-RS providers that turn the three iikoBiz exception types into HTTP 500 responses with a JSON
 * body. Each mapper implements toResponseInternal and builds its body with getGson, which all of
 * them share. The shared Gson uses the same settings as IikoBizApiService: nulls are serialized
 * and dates use the configured format.
 */
package resto.api.v1.exception;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.exception.ExceptionUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.api.util.ExceptionMappers;
import resto.api.v1.IikoBizApiService;
import resto.api.v1.iikoBizFacade.ApiErrorInfo;
import resto.api.v1.iikoBizFacade.DeliveryApiErrorInfo;
import resto.core.RestoServiceLocator;
import resto.iikobiz.IikoBizRequestProcessException;

public class IikoBizExceptionMappers {
    static abstract class IikoBizExceptionMapper<T extends Throwable>
            extends ExceptionMappers.AbstractExceptionMapper<T> {
        /**
         * Holder idiom: the nested class is initialized on the first getGson call, so
         * RestoProperties is looked up then, once, and not when the mapper classes load.
         */
        private static class GsonHolder {
            private static final Gson GSON;

            static {
                final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
                GSON = new GsonBuilder()
                        .serializeNulls()
                        .setDateFormat(properties.getJmsGsonDateTimeFormat())
                        .create();
            }
        }

        public Gson getGson() {
            return GsonHolder.GSON;
        }
    }

    @Provider
    public static class IikoBizRequestProcessExceptionMapper extends IikoBizExceptionMapper<IikoBizRequestProcessException> {
        @Override
        protected Response toResponseInternal(IikoBizRequestProcessException throwable) {
            // The code and description come from the exception. The status field is the text
            // "500", which matches the serverError status of the response.
            final DeliveryApiErrorInfo deliveryApiErrorInfo = new DeliveryApiErrorInfo(throwable.getCode(),
                    throwable.getDescription(),
                    String.valueOf(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()),
                    throwable.getMessage());
            return Response.serverError()
                    .entity(getGson().toJson(deliveryApiErrorInfo))
                    .build();
        }
    }

    @Provider
    public static class IikoBizWrappingExceptionMapper extends IikoBizExceptionMapper<IikoBizWrappingException> {
        @Override
        protected Response toResponseInternal(IikoBizWrappingException throwable) {
            final Throwable e = throwable.getCause();
            // Stores the unwrapped cause, not the wrapper, in the shared thread-local before the
            // body is built.
            ExceptionMappers.TL_EXCEPTION.set(e);
            final String errorMessage;
            if (e instanceof DisplayableException) {
                DisplayableException ex = (DisplayableException) e;
                String description = ex.getDescription();
                String localizedMessage = ex.getLocalizedMessage();

                // The localized message is added only when it differs from the description. With
                // description "Order locked" and the same localized text, the result is "Order
                // locked"; with localized text "Locked by user X", it becomes "Order
                // locked\nLocked by user X".
                errorMessage = String.format("%s%s", description,
                        description.equals(localizedMessage) ? "" : "\n" + localizedMessage);
            } else {
                // Other causes are described through RestoException.getAllCausesMessage with ", "
                // as the separator.
                errorMessage = RestoException.getAllCausesMessage(", ", e);
            }
            // The cause's simple class name becomes the error type, and the full stack trace text
            // is sent to the client with the message.
            final ApiErrorInfo errorInfo = new ApiErrorInfo(e.getClass().getSimpleName(),
                    errorMessage, ExceptionUtils.getStackTrace(e));
            return Response.serverError()
                    .entity(getGson().toJson(errorInfo))
                    .build();
        }
    }

    @Provider
    public static class IikoBizRestNotEnabledExceptionMapper extends IikoBizExceptionMapper<IikoBizRestNotEnabledException> {
        @Override
        protected Response toResponseInternal(IikoBizRestNotEnabledException throwable) {
            // Ignores the exception's contents; the body is always the constant NOT_ENABLED.
            return Response.serverError()
                    .entity(getGson().toJson(IikoBizApiService.NOT_ENABLED))
                    .build();
        }
    }
}
