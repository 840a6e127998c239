/*
 * Base class for REST resources of the iikoBiz v1 API. Subclasses pass their handler work to
 * createResponse, which refuses the call while the local delivery API is disabled, turns the
 * supplier's result into JSON with the shared Gson, and wraps unexpected exceptions in
 * IikoBizWrappingException after logging the request URI. callRetry sets the terminal session's
 * transaction timeout and hands the body to EntityLockManager for retrying. Both methods let the
 * three mapped exception types pass through unchanged, so the providers in IikoBizExceptionMappers
 * render them. The country phone code is fetched once and then cached under a lock.
 */
package resto.api.v1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.function.Supplier;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.api.v1.exception.IikoBizRestNotEnabledException;
import resto.api.v1.exception.IikoBizWrappingException;
import resto.api.v1.iikoBizFacade.UnknownApiErrorInfo;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.front.CafeSetup;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.utils.entitylock.EntityLockManager;
import resto.utils.log4j.RestoLogger;

public abstract class IikoBizApiService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String CULTURE_NAME = "ru";
    public static final String INTERNAL_RMS_API_SOURCE_KEY = "internal rms api";
    public static final String API_NOT_ENABLED_MESSAGE = "Delivery local api not enabled";
    /**
     * Fixed error body that IikoBizRestNotEnabledExceptionMapper writes whenever the API is
     * disabled; the same message fills both of its fields.
     */
    public static final UnknownApiErrorInfo NOT_ENABLED = new UnknownApiErrorInfo(
            API_NOT_ENABLED_MESSAGE, API_NOT_ENABLED_MESSAGE);

    /**
     * Guards only countryPhoneCode; the other fields are set in the constructors and only read
     * afterwards.
     */
    private final Object lock = new Object();

    private String jsonDateTimeFormat;
    private Gson gson;
    @GuardedBy("lock")
    private String countryPhoneCode;
    private boolean isDeliveryLocalApiEnabled;

    /**
     * Injected by JAX-RS and read only to put the request URI into error log lines.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * Unlike the no-argument constructor, this one does not read RestoProperties, so
     * isDeliveryLocalApiEnabled keeps its default of false.
     */
    protected IikoBizApiService(GsonBuilder gsonBuilder, String jsonDateTimeFormat) {
        this.gson = gsonBuilder.create();
        this.jsonDateTimeFormat = jsonDateTimeFormat;
    }

    /**
     * Reads the enabled flag and the date format through the service locator. serializeNulls makes
     * null fields appear as explicit nulls in every JSON response.
     */
    protected IikoBizApiService() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        this.isDeliveryLocalApiEnabled = properties.isDeliveryLocalApiEnabled();
        this.jsonDateTimeFormat = properties.getJmsGsonDateTimeFormat();
        this.gson = new GsonBuilder()
                .serializeNulls()
                .setDateFormat(jsonDateTimeFormat)
                .create();
    }

    protected String getJsonDateTimeFormat() {
        return jsonDateTimeFormat;
    }

    /**
     * A null result from CafeSetup is not cached, so the lookup repeats on the next call until a
     * non-null code is stored.
     */
    protected String getCountryPhoneCode() {
        synchronized (lock) {
            if (this.countryPhoneCode == null) {
                CafeSetup cafeSetup = RestoServiceLocator.get(CafeSetup.class);
                this.countryPhoneCode = cafeSetup.getCountryPhoneCode();
            }
            return this.countryPhoneCode;
        }
    }

    protected <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * Checks the enabled flag before calling the supplier, so a disabled API never runs handler
     * code.
     */
    protected <T> Response createResponse(ResponseSupplier<T> responseSupplier) {
        if (!isDeliveryLocalApiEnabled) {
            throw new IikoBizRestNotEnabledException();
        }
        try {
            T responseObject = responseSupplier.get();
            String response = gson.toJson(responseObject);
            return Response.ok(response).build();
        } catch (IikoBizRequestProcessException | IikoBizWrappingException | IikoBizRestNotEnabledException e) {
            throw e;
        } catch (Exception e) {
            LOG.error.format(e, "Exception occurred while handling iikoBiz api request %s", uriInfo.getRequestUri());
            throw new IikoBizWrappingException(e);
        }
    }

    /**
     * A timeoutMs of 0 selects the configured default: callRetry(0, body) uses
     * getDefaultIikoBizApiRequestTimeout(), while callRetry(5000, body) uses 5000. Any other
     * value, negative included, is used as given.
     */
    protected Response callRetry(int timeoutMs, @NotNull Supplier<Response> body) {
        try {
            int timeout = timeoutMs == 0
                    ? RestoServiceLocator.get(RestoProperties.class).getDefaultIikoBizApiRequestTimeout()
                    : timeoutMs;
            // Set before the retry loop starts, so every attempt of body runs under the same
            // transaction timeout.
            TerminalSessionImpl.get().setTransactionTimeoutMs(timeout);
            return RestoServiceLocator.get(EntityLockManager.class).callRetry(timeout, body);
        } catch (IikoBizRequestProcessException | IikoBizWrappingException | IikoBizRestNotEnabledException e) {
            throw e;
        } catch (Exception e) {
            LOG.error.format(e, "Exception occurred while handling iikoBiz api request %s", uriInfo.getRequestUri());
            throw new IikoBizWrappingException(e);
        }
    }
}
