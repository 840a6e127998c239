/*
 * Carries the outcome of one RPC call between server and client. It is either a success holding
 * the return value plus side-effect data (entities update, license info, watchdog results) or a
 * failure holding an error text, a trimmed stack trace and a status. The server builds it with
 * wrapResult or wrapError and serializes it with writeTo, using an XML converter cached per
 * declared result type. The receiving side calls getResult, which returns the value on success and
 * otherwise rethrows an exception chosen by the status.
 */
package resto.rpc;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

import javax.persistence.Transient;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoRemoteException;
import resto.WithMessageOnly;
import resto.back.cache.EntitiesUpdate;
import resto.db.CompoundConverter;
import resto.db.EntitiesCutoffStrategies;
import resto.db.InternalEntitiesCache;
import resto.db.XMLConverter;
import resto.licensing.LicenseInfoResult;
import resto.localization.generated.RestoServerErrors;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.MdcUtils;
import resto.watchdog.CheckResult;

public class ServiceResult {
    /**
     * Shared cache of one converter per declared result type, filled lazily and never evicted.
     * HashMap is not thread-safe, so it is touched only inside the synchronized getConverter.
     */
    private static final Map<Type, CompoundConverter> CONVERTER_BY_RESULT_TYPE = Maps.newHashMap();

    /**
     * A null type, which every error result has, uses the plain ServiceResult converter. Otherwise
     * a converter is built once per type with the "returnValue" element typed as resultType, so a
     * generic value is written and read as that concrete type rather than as a bare Object.
     */
    public static synchronized CompoundConverter getConverter(Type resultType) {
        if (resultType == null) {
            return XMLConverter.INSTANCE.getCompoundConverter(ServiceResult.class);
        }
        CompoundConverter converter = CONVERTER_BY_RESULT_TYPE.get(resultType);
        if (converter == null) {
            converter = new CompoundConverter(XMLConverter.INSTANCE, ServiceResult.class, true);
            converter.getHelper().setElementType("returnValue", resultType);
            CONVERTER_BY_RESULT_TYPE.put(resultType, converter);
        }
        return converter;
    }

    /**
     * Used only to pick the converter in writeTo; marked transient, so it is not part of the
     * serialized payload itself.
     */
    @Transient private Type resultType;

    private Object returnValue;
    private boolean success;
    private String errorString;
    private final ServiceResultStatus resultStatus;
    @Nullable private String stackTrace;
    private EntitiesUpdate entitiesUpdate;
    private LicenseInfoResult licenseInfo;
    @Nullable private Collection<CheckResult> watchDogCheckResults = null;

    /**
     * An instance made here and never filled in has success false and status SYSTEM_ERROR, so
     * getResult on it throws a RestoException.
     */
    protected ServiceResult() {
        this.resultStatus = ServiceResultStatus.SYSTEM_ERROR;
    }

    /**
     * Success constructor: the status is always SUCCESS and errorString and stackTrace stay null.
     */
    private ServiceResult(Type resultType,
                          Object returnValue,
                          EntitiesUpdate entitiesUpdate,
                          LicenseInfoResult licenseInfo,
                          @Nullable Collection<CheckResult> watchDogCheckResults) {
        this.resultType = resultType;
        this.resultStatus = ServiceResultStatus.SUCCESS;
        this.returnValue = returnValue;
        this.entitiesUpdate = entitiesUpdate;
        this.licenseInfo = licenseInfo;
        this.success = true;
        this.watchDogCheckResults = watchDogCheckResults;
    }

    public ServiceResult(String error, @Nullable String stackTrace, ServiceResultStatus resultStatus) {
        this.resultStatus = resultStatus;
        this.success = false;
        this.errorString = error;
        this.stackTrace = stackTrace;
    }

    public static ServiceResult wrapResult(Type resultType,
                                           Object result,
                                           @NotNull ServiceResultSideEffectsInfo sideEffectsInfo) {
        return new ServiceResult(resultType,
                result,
                sideEffectsInfo.getEntitiesUpdate(),
                sideEffectsInfo.getLicenseInfo(),
                sideEffectsInfo.getWatchDogCheckResults());
    }

    public static ServiceResult errorMessage(String error) {
        return new ServiceResult(error, null,
                ServiceResultStatus.SYSTEM_ERROR);
    }

    /**
     * The stack trace starts with a "class: message" line when no MDC stub is present; the stub
     * formatter builds it in the other case.
     */
    public static ServiceResult wrapError(Method method, @NotNull Throwable error) {
        // Стек трейс обрезается: либо по заглушке из MDC, либо до вызываемого метода
        String stackTrace;

        StacktraceWrapperException wrapperStub = MdcUtils.getStacktraceWrapper();
        if (wrapperStub == null) {
            String fmt = "%s: %s%n%s";
            stackTrace = String.format(fmt, error.getClass().getName(), error.getMessage(),
                    RestoException.formatStackTraceShortWithoutMessage(error, method));
        } else {
            stackTrace = StacktraceWrapperException.formatCutOffStacktraceLn(wrapperStub, error);
        }

        // Text without a message-only form falls back to toString(). Otherwise, unless the error
        // is displayable, the class name is prefixed: an IllegalStateException whose message-only
        // text is "x" gives "java.lang.IllegalStateException: x". A DisplayableException keeps its
        // bare text so the user sees it without a class name.
        String errStr = WithMessageOnly.getFrom(error);
        if (errStr == null) {
            errStr = error.toString();
        } else if (!(error instanceof DisplayableException)) {
            String fmt = "%s: %s";
            errStr = String.format(fmt, error.getClass().getName(), errStr);
        }
        ServiceResultStatus serviceResultStatus = mapToServiceResultStatus(error);
        return new ServiceResult(errStr, stackTrace, serviceResultStatus);
    }

    /**
     * Null means no error, giving SUCCESS. A DisplayableException becomes RECOVERABLE_WARNING when
     * isWarning() is true and DISPLAYABLE_ERROR otherwise. Every other throwable becomes
     * SYSTEM_ERROR.
     */
    @NotNull
    public static ServiceResultStatus mapToServiceResultStatus(@Nullable Throwable error) {
        ServiceResultStatus resultStatus;
        if (error == null) {
            resultStatus = ServiceResultStatus.SUCCESS;
        } else if (error instanceof DisplayableException) {
            DisplayableException displayableException = (DisplayableException) error;
            resultStatus = displayableException.isWarning()
                    ? ServiceResultStatus.RECOVERABLE_WARNING
                    : ServiceResultStatus.DISPLAYABLE_ERROR;
        } else {
            resultStatus = ServiceResultStatus.SYSTEM_ERROR;
        }
        return resultStatus;
    }

    public Object getResult(String url) {
        // When the status is null, the success flag decides between SUCCESS and SYSTEM_ERROR.
        ServiceResultStatus status = this.resultStatus != null ? this.resultStatus :
                (this.success ? ServiceResultStatus.SUCCESS : ServiceResultStatus.SYSTEM_ERROR);
        // For any failure a RestoRemoteException records the status name, error text, remote stack
        // trace and url. It becomes the cause of the thrown exception, so the server-side details
        // stay visible on the client.
        RestoRemoteException remoteCause =
                status != ServiceResultStatus.SUCCESS ? new RestoRemoteException(status.name(), this.errorString, this.stackTrace, url) : null;
        switch (status) {
        case SUCCESS:
            return this.returnValue;
        case RECOVERABLE_WARNING:
            // The same status split as mapToServiceResultStatus, applied in reverse: the true flag
            // rebuilds a warning-level DisplayableException and the false flag below rebuilds an
            // error.
            throw DisplayableException.build(remoteCause, true, this.errorString, RestoServerErrors.Remote_call_failed,
                    new Object[0]);
        case DISPLAYABLE_ERROR:
            throw DisplayableException.build(remoteCause, false, this.errorString, RestoServerErrors.Remote_call_failed,
                    new Object[0]);
        case SYSTEM_ERROR:
        default:
            // Unknown statuses also land here, so any status besides the three explicit ones
            // surfaces as a RestoException.
            throw new RestoException(this.errorString, remoteCause);
        }
    }

    public void writeTo(XMLStreamWriter writer) throws XMLStreamException {
        final CompoundConverter converter = getConverter(resultType);
        // A fresh InternalEntitiesCache is created for every write, so no entity state carries
        // over between serialized results.
        converter.write(writer, this, new InternalEntitiesCache(),
                EntitiesCutoffStrategies.getByValuePersistentEntityPrettyPrint3());
    }

    public Type getResultType() {
        return resultType;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorString() {
        return errorString;
    }

    public ServiceResultStatus getResultStatus() {
        return resultStatus;
    }

    @Nullable
    public String getStackTrace() {
        return stackTrace;
    }

    public EntitiesUpdate getEntitiesUpdate() {
        return entitiesUpdate;
    }

    public LicenseInfoResult getLicenseInfo() {
        return licenseInfo;
    }

    @Nullable
    public Collection<CheckResult> getWatchDogCheckResults() {
        return watchDogCheckResults;
    }

    @Override
    public String toString() {
        // Treated as a success if either the status is SUCCESS or the success flag is set, so a
        // result with a mismatched status and flag still prints its value.
        return resultStatus == ServiceResultStatus.SUCCESS || success
                ? String.format("returnValue: %s%n entitiesUpdate: %s", returnValue, entitiesUpdate)
                : String.format("errorString: %s%n%s", errorString, stackTrace);
    }
}
