/*
 * Holds the outcome of one REST API call: a status, a correlation id, an optional return value,
 * model change sets, system info and an errors-or-warnings container. The static factories build
 * either a success instance carrying warnings or an error instance derived from a thrown cause.
 * The same object is then serialized in one of two ways: writeTo streams it through the compound
 * XML converter, and createServerResult builds a DOM tree and splices a ready-made XML value into
 * its empty result slot. The status fixed at construction also picks the log level and wording in
 * logResult.
 */
package resto.api.v3.protocol;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.api.util.ApiHelper;
import resto.db.DataClass;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesCutoffStrategy;
import resto.db.Guid;
import resto.db.InternalEntitiesCache;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.monitoring.activity.RequestInfo;
import resto.protocol.RestApiCallErrorsContainer;
import resto.protocol.RestApiCallSystemInfoContainer;
import resto.protocol.RestApiError;
import resto.rpc.ServiceResult;
import resto.rpc.ServiceResultStatus;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.ActivityLogger;
import resto.utils.log4j.RestoLoggerForLevel;

@DataClass
public class RestApiCallResult {
    @NotNull
    private ServiceResultStatus status;

    @NotNull
    private Guid correlationId;

    @Nullable
    private final ResultValue resultValue;

    @NotNull
    private RestApiCallErrorsContainer errorsContainer;

    @NotNull
    private RestApiCallSystemInfoContainer systemInfoContainer;

    private ChangeSetContainer changeSetContainer;

    @Nullable
    private Set<ModelChangeInfo> argumentUpgrades;

    @Nullable
    private Set<ModelChangeInfo> resultDowngrades;

    public static OutputFormat getOutputFormat() {
        return ApiHelper.OUTPUT_FORMAT;
    }

    /**
     * Because resultValue is final, every constructor must assign it, so the no-argument one sets
     * it to null and leaves the other fields unset.
     */
    protected RestApiCallResult() {
        resultValue = null;
    }

    private RestApiCallResult(@NotNull ServiceResultStatus status, @NotNull Guid correlationId, 
                              @Nullable Object result, @NotNull Set<ModelChangeInfo> argumentUpgrades,
                              @NotNull Set<ModelChangeInfo> resultDowngrades,
                              @NotNull RestApiCallSystemInfoContainer systemInfoContainer,
                              @NotNull RestApiCallErrorsContainer errorsContainer) {
        this.status = status;
        this.correlationId = correlationId;
        // A null result leaves the field null rather than wrapping it, which is what lets
        // createServerResult later find a null-marked resultValue element and fill it.
        this.resultValue = (result == null) ? null : new ResultValue(result);
        this.argumentUpgrades = argumentUpgrades;
        this.resultDowngrades = resultDowngrades;
        this.errorsContainer = errorsContainer;
        this.systemInfoContainer = systemInfoContainer;
    }

    @NotNull
    public static RestApiCallResult buildResult(@NotNull Guid correlationId,
                                                @Nullable Object result,
                                                @NotNull Set<ModelChangeInfo> argumentUpgrades,
                                                @NotNull Set<ModelChangeInfo> resultDowngrades,
                                                @NotNull RestApiCallSystemInfoContainer systemInfoContainer,
                                                @NotNull Collection<RestApiError> restApiWarnings) {
        // The status here is always SUCCESS, so any problems passed in only travel as warnings
        // inside the errors container.
        return new RestApiCallResult(ServiceResultStatus.SUCCESS, correlationId, result, argumentUpgrades,
                 resultDowngrades, systemInfoContainer, RestApiCallErrorsContainer.buildWarnings(restApiWarnings));
    }

    @NotNull
    public static RestApiCallResult buildError(@NotNull RequestInfo info, @NotNull Throwable cause) {
        // The status is mapped from the type of the cause, the correlation id is the request's
        // call id, and the container merges warnings already gathered on the request with the
        // error itself; the result and both change sets are always empty.
        return new RestApiCallResult(ServiceResult.mapToServiceResultStatus(cause),
                                    info.getCallId(), null, Collections.emptySet(),
                                    Collections.emptySet(), new RestApiCallSystemInfoContainer(),
                                    RestApiCallErrorsContainer.buildError(info.getRestApiWarnings(), cause));
    }

    void writeTo(@NotNull XMLStreamWriter writer) throws XMLStreamException {
        final EntitiesCutoffStrategy entitiesCutoffStrategy =
                EntitiesCutoffStrategies.getByValuePersistentEntityPrettyPrint3();
        // A new InternalEntitiesCache is created on every call, so no cached entity state is
        // shared between separate writes.
        XMLConverter.INSTANCE.getCompoundConverter(RestApiCallResult.class)
                .write(writer, this, new InternalEntitiesCache(), entitiesCutoffStrategy);
    }
    
    @NotNull
    public XMLValue createServerResult(@Nullable XMLValue xmlValue) {
        // The root element produced for this class is renamed to "result" and tagged
        // cls="ServerResult" before any value is inserted.
        final Element result = XMLConverter.INSTANCE.getDocument(RestApiCallResult.class, this).getRootElement();
        result.setName("result");
        result.addAttribute("cls", "ServerResult");
        
        // With a null xmlValue the document is returned exactly as converted, so a void method's
        // reply keeps its null-marked resultValue.
        if (xmlValue != null) {
            //Если в результате метода должно что-то возвращаться, заменяем в результате 
            // метода XML с "null" на XML возвращаемого из метода значения
            final Element resultValueElement = result.element("resultValue");
            final Attribute nullAttribute = resultValueElement.attribute("null");
            final Element rElement = resultValueElement.element("r");
            // This only works on an instance built with a null result: the element must carry the
            // null attribute and must have no r child, otherwise the call fails rather than
            // producing two values.
            if (nullAttribute == null || rElement != null)
                throw RestoException.format("Incorrect usage of RestApiCallResult#createServerResult method. " +
                        "resultValue element must be null", new Object[0]);
            
            resultValueElement.remove(nullAttribute);
            resultValueElement.add(xmlValue.getElement());
        }
        return new XMLValue(result);
    }

    public void logResult(@NotNull RequestInfo requestInfo,
                             @Nullable Throwable exception) {
        final String serviceMethod = requestInfo.getRequestName();
        // The "%-9s" format below pads this word to nine characters: "Succeeded" fills all nine
        // and "Failed" gets three trailing spaces, so log columns line up.
        final String invokeResult = status == ServiceResultStatus.SUCCESS ? "Succeeded" : "Failed";

        final int entitiesUpdateSize = CollectionsUtil.tryGetSize(systemInfoContainer.getEntitiesUpdate());
        final int guidExplainSize = CollectionsUtil.tryGetSize(systemInfoContainer.getGuidExplain());

        // Any status other than SUCCESS is logged at warn level, not only errors.
        final RestoLoggerForLevel level =
                status == ServiceResultStatus.SUCCESS ? ActivityLogger.LOG.info : ActivityLogger.LOG.warn;
        if (exception == null) {
            // The two counts are the sizes of the entity-update and guid-explain collections in
            // the system info; the errors container is rendered through its own toString.
            level.format("%-9s REST API request '%s' with correlationId=[%s] (updates: %d, %d): %s",
                    invokeResult, serviceMethod, this.correlationId, entitiesUpdateSize, guidExplainSize, this.errorsContainer);
        }
        else {
            level.format(exception, "%-9s REST API request '%s' with correlationId=[%s] (updates: %d, %d): %s",
                    invokeResult, serviceMethod, this.correlationId, entitiesUpdateSize, guidExplainSize, this.errorsContainer);
        }
    }

    @NotNull
    public Guid getCorrelationId() {
        return correlationId;
    }

    @NotNull
    public RestApiCallSystemInfoContainer getSystemInfoContainer() {
        return systemInfoContainer;
    }

    @NotNull
    public RestApiCallErrorsContainer getErrorsContainer() {
        return errorsContainer;
    }
    
    @NotNull
    public ServiceResultStatus getStatus() {
        return status;
    }

    public void setResultDowngrades(@Nullable Set<ModelChangeInfo> resultDowngrades) {
        this.resultDowngrades = resultDowngrades;
    }

    /**
     * The field names resultValue and r here match the element names that createServerResult
     * inspects and replaces.
     */
    private static class ResultValue {
        @NotNull
        private final Object r;

        private ResultValue(@NotNull Object r) {
            this.r = r;
        }
    }

}
