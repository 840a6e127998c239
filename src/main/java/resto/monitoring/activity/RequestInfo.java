/*
 * Records one incoming request for activity monitoring. On top of the call data kept by
 * ServiceMethodCallInfo, it holds a request id, an AccessLogger type, an optional duration, three
 * status flags and a growing list of REST warnings. The flag setters are package-private, so only
 * code in resto.monitoring.activity can mark a request as API v3, not licensed or refused while
 * starting. Warnings can be added from anywhere through addWarning and addAllWarnings.
 * getRequestName combines the v3 flag and the type to choose how the service class and method are
 * joined into a display name.
 */
package resto.monitoring.activity;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.protocol.RestApiError;
import resto.rpc.ServiceMethodCallInfo;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.log4j.AccessLogger;

public class RequestInfo extends ServiceMethodCallInfo implements WithBeginAndDuration {

    @NotNull
    private String requestId;
    @NotNull
    private AccessLogger type;
    /**
     * Stays null until setDurationMs is called, and getDurationMs returns it unchanged, so readers
     * must handle the unset case.
     */
    @Nullable
    private Double durationMs;
    private boolean isApiV3Request;
    private boolean isNotLicensed;
    private boolean isRefuseWhileStarting;
    /**
     * Starts as an empty mutable list, and getRestApiWarnings hands out this same list, so
     * anything added through the getter changes this request's warnings too.
     */
    @NotNull
    private Collection<RestApiError> restApiWarnings = Lists.newArrayList();

    protected RequestInfo(@NotNull Guid id, @NotNull String path, @NotNull String name, @NotNull Map<String, Object> arguments, @NotNull Date beginDate, @NotNull String requestId, @NotNull AccessLogger type, @NotNull ServiceMethodCallStatistic callStatistic, @NotNull Thread currentThread) {
        super(id, path, name, arguments, beginDate, callStatistic, currentThread);
        this.requestId = requestId;
        this.type = type;
    }

    public void addAllWarnings(Collection<RestApiError> warnings) {
        restApiWarnings.addAll(warnings);
    }

    public void addWarning(RestApiError warning) {
        restApiWarnings.add(warning);
    }

    @Override
    @NotNull
    public String getRequestName() {
        final String result;
        // A v3 request always takes the parent's name, whatever its type. Otherwise the type picks
        // the joiner: for class Orders and method list, API gives Orderslist, JSP gives
        // Orders/list, FRANCHISE or IIKO_BIZ give Orders list, and any other type falls back to
        // the parent.
        if (isApiV3Request) {
            result = super.getRequestName();
        } else {
            if (type == AccessLogger.API) {
                result = String.format("%s%s", getServiceClass(), getServiceMethod());
            } else if (type == AccessLogger.JSP) {
                result = String.format("%s/%s", getServiceClass(), getServiceMethod());
            } else if (type == AccessLogger.FRANCHISE || type == AccessLogger.IIKO_BIZ) {
                result = String.format("%s %s", getServiceClass(), getServiceMethod());
            } else {
                result = super.getRequestName();
            }
        }
        return result;
    }

    @NotNull
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(@NotNull String requestId) {
        this.requestId = requestId;
    }

    @NotNull
    public AccessLogger getType() {
        return type;
    }

    public void setType(@NotNull AccessLogger type) {
        this.type = type;
    }

    @Override
    @Nullable
    public Double getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(@Nullable Double durationMs) {
        this.durationMs = durationMs;
    }

    public boolean isApiV3Request() {
        return isApiV3Request;
    }

    /**
     * One-way: nothing in this class clears the flag once it is set.
     */
    void setApiV3Request() {
        this.isApiV3Request = true;
    }

    public boolean isNotLicensed() {
        return isNotLicensed;
    }

    void setNotLicensed(boolean notLicensed) {
        this.isNotLicensed = notLicensed;
    }

    public boolean isRefuseWhileStarting() {
        return isRefuseWhileStarting;
    }

    void setRefuseWhileStarting(boolean refuseWhileStarting) {
        this.isRefuseWhileStarting = refuseWhileStarting;
    }

    @NotNull
    public Collection<RestApiError> getRestApiWarnings() {
        return restApiWarnings;
    }

    @Override
    public String toString() {
        return String.format("Type:[%s];Class:[%s];Method:[%s];Id:[%s]", type, getServiceClass(), getServiceMethod(), getCallId());
    }
}
