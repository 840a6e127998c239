/*
 * Runs one REST API v3 call: parses the XML request body, brings each argument up to the server's
 * model when the client sent a model change set, deserializes the arguments, invokes the service
 * method and streams the XML result back as a JAX-RS Response. invoke drives the whole flow.
 * parseRequest reads the stream once, then upgrade/visit rewrite the argument XML in place before
 * XMLConverter turns it into objects. On the way out, either downgrade/visit rewrite the
 * serialized result for the client's model, or the result is written directly after User password
 * hashes are blanked. Both paths report which model changes were applied and record timing
 * statistics.
 */
package resto.api.v3.protocol;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.input.CountingInputStream;
import org.dom4j.Document;
import org.dom4j.io.STAXEventReader;
import org.dom4j.io.XMLWriter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.RestoException;
import resto.back.cache.EntitiesUpdate;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.IsolatedEntitiesContext;
import resto.db.PersistedEntity;
import resto.db.StrictConversionContext;
import resto.db.TypesUtil;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassResolver;
import resto.db.upgrade.XMLValue;
import resto.front.User;
import resto.monitoring.activity.RequestInfo;
import resto.protocol.RestApiCallSystemInfoContainer;
import resto.protocol.RestApiError;
import resto.replication.NonCachedEntitiesDbAccessContext;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.conversion.UnsupportedDataClassException;
import resto.rpc.HttpUtil;
import resto.rpc.RPCHeaders;
import resto.rpc.ServiceCaller;
import resto.rpc.ServiceMethodCallResult;
import resto.rpc.ServiceMethodCallStatistic;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServiceMethodCallerUtilityImpl;
import resto.utils.Exceptions;
import resto.utils.collect.IdentityHashSet;
import resto.utils.io.ProgressCountBufferedOutputStream;
import resto.utils.log4j.ActivityLogger;
import resto.utils.log4j.LoggingUtils;
import resto.utils.reflect.GenericType;
import resto.utils.repeat.front.IsolatedContextRepeatHolder;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

/**
 * Класс, выполняющий REST-запрос, и возвращающий результат в виде HTTP Response.
 */
public class RestApiCaller {

    /**
     * Used only to put the service class's simple name into log lines.
     */
    @NotNull
    private final ServiceCaller<?> caller;

    /**
     * Supplies the argument names, the generic parameter and return types, and performs the actual
     * service call in invoke.
     */
    @NotNull
    private final ServiceMethodCaller methodCaller;

    /**
     * Consumed once by parseRequest, so invoke can run only once per instance.
     */
    @NotNull
    private final InputStream requestInputStream;

    @NotNull
    private final HttpHeaders headers;

    /**
     * Null means the client sent no model change set: upgrade then returns nothing, the result is
     * written without a downgrade, and password hashes are cleared on the objects instead of in
     * the XML.
     */
    @Nullable
    private final Set<String> changeSet;

    /**
     * Consulted only while downgrading: XML nodes whose resolved simple class name, or whose
     * EntitiesUpdateItem "type" text, is in this set are deleted from the result.
     */
    @NotNull
    private final Set<String> unsupportedClasses;

    /**
     * Provides the call id used as correlation id, receives license connection updates, and holds
     * the REST API warnings returned with the result.
     */
    @NotNull
    private final RequestInfo requestInfo;

    /**
     * Only stores references; all work, including reading the request stream, happens in invoke.
     */
    public RestApiCaller(
            @NotNull ServiceCaller<?> caller,
            @NotNull ServiceMethodCaller methodCaller,
            @NotNull InputStream requestInputStream,
            @NotNull HttpHeaders headers,
            @Nullable Set<String> changeSet,
            @NotNull Set<String> unsupportedClasses,
            @NotNull RequestInfo requestInfo) {
        this.caller = caller;
        this.methodCaller = methodCaller;
        this.requestInputStream = requestInputStream;
        this.headers = headers;
        this.changeSet = changeSet;
        this.unsupportedClasses = unsupportedClasses;
        this.requestInfo = requestInfo;
    }

    /**
     * Arguments are bound by position: argumentNames[i] is looked up in the request XML and
     * converted to argumentTypes[i]. Each argument is upgraded before it is deserialized, so the
     * converter always sees the server's model. The collected upgrades and the downgrades of the
     * result are both reported back in the response.
     */
    public Response invoke() throws Exception {

        final Guid correlationId = requestInfo.getCallId();

        // Names and generic types are assumed to be index-aligned; the values array is sized by
        // the types, so a shorter names array leaves trailing arguments null.
        String[] argumentNames = methodCaller.getArgumentNames();
        Type[] argumentTypes = methodCaller.getMethod().getGenericParameterTypes();
        Object[] argumentValues = new Object[argumentTypes.length];

        // One context is shared by all ordinary arguments, so references between them can resolve;
        // it is validated once after the loop.
        UpdatableConversionContext conversionContext =
                UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class));

        // A linked set drops duplicate change records reported by different arguments while
        // keeping their first-seen order.
        final Set<ModelChangeInfo> argumentUpgrades = new LinkedHashSet<>();
        final Map<String, Object> argumentsMap = new LinkedHashMap<>();

        // The measured deserialization time includes parsing the request and upgrading the
        // arguments, not just the XMLConverter calls.
        long deserializationStart = System.nanoTime();
        // Распарсим запрос, чтобы получить аргументы метода. Вычислим размер запроса.
        XMLValue xmlArguments = parseRequest();

        for (int i = 0; i < argumentNames.length; i++) {
            // Десериализуем каждый аргумент
            XMLValue argumentValue = xmlArguments.tryGetChild(argumentNames[i]);
            // An argument absent from the request becomes null, is neither upgraded nor converted,
            // and still appears in the logged arguments map.
            if (argumentValue == null) {
                argumentValues[i] = null;
                argumentsMap.put(argumentNames[i], argumentValues[i]);
                continue;
            }

            // Апгрейдим аргумент
            argumentUpgrades.addAll(upgrade(argumentValue, argumentTypes[i], changeSet));

            // Десериализуем аргумент
            if (IsolatedEntitiesContext.class == argumentTypes[i]) {
                XMLValue frontQuery = argumentValue.getChild("entities");
                List<XMLValue> entityValues = frontQuery.getCollectionValue();
                Collection<ByValue<CachedEntity>> items = new ArrayList<>();
                // The raw item XML is handed over before any conversion, so it is available even
                // if a later item fails to deserialize.
                RestoServiceLocator.get(IsolatedContextRepeatHolder.class).logItemsOnce(entityValues);
                for (XMLValue value : entityValues) {
                    // Для каждого элемента используется собственный контекст конвертации
                    UpdatableConversionContext cxt =
                            UpdatableConversionContext.newInstance(
                                    RestoServiceLocator.get(EntityManager.class));
                    // A fresh context per item keeps entities of one item from resolving against
                    // objects of another; each context is checked immediately after its own item.
                    ByValue o = (ByValue) XMLConverter.INSTANCE.deserialize(ByValue.class,
                            new InputSource(new StringReader(value.getXml())),
                            new HashMap<>(),
                            cxt,
                            EntitiesCutoffStrategies.getPersistedEntityStrategy());
                    items.add(o);
                    cxt.assertContextIsValid();
                }
                argumentValues[i] = new IsolatedEntitiesContext(items);
            } else if (EntitiesUpdate.class == argumentTypes[i]) {
                List<XMLValue> items = argumentValue.getChild("items").getCollectionValue();
                Collection<EntitiesUpdateItem> entitiesUpdateItems = new ArrayList<>();
                for (XMLValue item : items) {
                    Guid id = item.getChild("id").getGuidValue();
                    String type = item.getChild("type").getStringValue();
                    boolean deleted = item.getChild("deleted").getBooleanValue();
                    String xml = item.getChild("r").getXml();
                    // Each update item gets its own StrictConversionContext, and the entity class
                    // is resolved from the item's "type" text rather than from the declared
                    // argument type.
                    UpdatableConversionContext ctx = new StrictConversionContext(RestoServiceLocator.get(EntityManager.class));
                    // разрешение класса по имени
                    Class<? extends CachedEntity> cls = RestoServiceLocator.get(ClassResolver.class).forName(type);
                    CachedEntity entity = EntitiesUpdateItem.readEntity(
                            id, xml, ctx, cls, EntitiesCutoffStrategies.getByValuePersistedEntityStrategy());
                    // The raw "r" XML is kept alongside the parsed entity and the deleted flag in
                    // each item.
                    entitiesUpdateItems.add(EntitiesUpdateItem.newFullItem(id, type, xml, entity, deleted));
                }
                argumentValues[i] = createEntitiesUpdate(argumentValue, entitiesUpdateItems);
            } else {
                // Every other argument type goes through the shared conversionContext and the
                // persisted-entity cutoff strategy.
                InputSource inputSource = new InputSource(new StringReader(argumentValue.getXml()));
                argumentValues[i] = XMLConverter.INSTANCE.deserialize(argumentTypes[i],
                        inputSource,
                        new HashMap<>(),
                        conversionContext,
                        EntitiesCutoffStrategies.getPersistedEntityStrategy());
            }
            argumentsMap.put(argumentNames[i], argumentValues[i]);
        }

        // Validated only after all ordinary arguments are read, so references spanning several
        // arguments are checked together.
        conversionContext.assertContextIsValid();
        long deserializationFinish = System.nanoTime();
        ServiceMethodCallStatistic.logDeserializationTime(deserializationFinish - deserializationStart);

        // The license connection ids header is applied to requestInfo before the service method
        // runs.
        String obtainedConnectionsHeaderValue =
                headers.getHeaderString(RPCHeaders.OBTAINED_LICENSE_CONNECTIONS_IDS.getName());
        ServiceMethodCallerUtilityImpl.updateLicenseConnections(obtainedConnectionsHeaderValue, requestInfo);

        // Получим способ десериализации результата (нужно для downgrade)
        Type baseType = methodCaller.getMethod().getGenericReturnType();

        // The arguments are logged after deserialization, so the map shows converted objects and
        // nulls for missing arguments.
        ActivityLogger.LOG.info.format("%-9s REST API request '%s.%s' %s with correlationId=[%s], API v3 protocol headers: %s",
                "Invoking",
                caller.getServiceClass().getSimpleName(),
                methodCaller.getName(),
                argumentsMap,
                requestInfo.getCallId(),
                HttpUtil.headersToString(headers, RPCHeaders.PROTOCOL_VERSION.getName(), RPCHeaders.PROTOCOL_CHANGES.getName()));

        // Вызываем метод сервиса
        ServiceMethodCallResult result = methodCaller.restApiCall(argumentValues, requestInfo, headers);

        // Убираем хеш пароля пользователя из результата, если набор изменений модели не передан
        if (changeSet == null && result.getResult() != null) {
            // Without a change set there is no XML downgrade pass (which also blanks User
            // passwordHash nodes), so the hash is cleared on the result objects here.
            clearUserPasswordHash(result.getResult(), baseType);
        }

        // Дополняем результат информацией о побочных эффектах и внутренних сущностях
        RestApiCallSystemInfoContainer additionalInfo = new RestApiCallSystemInfoContainer();
        // Side effects and internal entities of the call are attached to the response alongside
        // the result.
        additionalInfo.addSystemInfo(result.getSideEffects(), result.getInternalEntities());

        Collection<RestApiError> restApiWarnings = requestInfo.getRestApiWarnings();

        // A change set selects the path that serializes and downgrades the result to the client's
        // model; otherwise the result object is written as is.
        return changeSet != null
                ? downgradeAndWriteResult(correlationId, result.getResult(), baseType, argumentUpgrades, additionalInfo, restApiWarnings)
                : writeResultDirectly(correlationId, result.getResult(), argumentUpgrades, additionalInfo, restApiWarnings);
    }

    /**
     * Serializes the result to a DOM tree first, because downgrading rewrites and deletes XML
     * nodes rather than Java objects. The rewritten tree, not the result object, is what gets
     * written.
     */
    @NotNull
    private Response downgradeAndWriteResult(
            @NotNull Guid correlationId,
            @Nullable Object result,
            @NotNull Type baseType,
            @NotNull Set<ModelChangeInfo> argumentUpgrades,
            @NotNull RestApiCallSystemInfoContainer systemInfoContainer,
            @NotNull Collection<RestApiError> restApiWarnings) {

        // A null result skips serialization and downgrade entirely and yields an empty downgrade
        // set.
        XMLValue resultValue = result == null ? null :
                new XMLValue(XMLConverter.INSTANCE.getDocument(Object.class, result).getRootElement());

        Set<ModelChangeInfo> resultDowngrades = resultValue == null ? Collections.emptySet() :
                downgrade(resultValue, baseType, changeSet);

        // The result object is passed as null because the payload travels separately as the
        // downgraded XML given to createServerResult.
        RestApiCallResult restResult = RestApiCallResult.buildResult(correlationId, null, argumentUpgrades, resultDowngrades, systemInfoContainer, restApiWarnings);

        restResult.logResult(requestInfo, null);

        final XMLValue serverResult = restResult.createServerResult(resultValue);

        // The lambda runs later, when JAX-RS writes the entity, so write time and response size
        // are measured then; an IOException from XMLWriter propagates out of write.
        StreamingOutput streamingOutput = outputStream -> {
            long timeStart = System.nanoTime();
            try {
                // Wrapping the stream counts the bytes written, which logResponseSize reports.
                final ProgressCountBufferedOutputStream out = new ProgressCountBufferedOutputStream(outputStream);
                XMLWriter xmlWriter = new XMLWriter(out, RestApiCallResult.getOutputFormat());
                xmlWriter.write(serverResult.getElement());
                xmlWriter.flush();
                logResponseSize(out.getBytesCount());
            } finally {
                // Write time is recorded in finally, so failed writes are measured too.
                long timeFinish = System.nanoTime();
                ServiceMethodCallStatistic.logWriteTime(timeFinish - timeStart);
            }
        };

        return Response.ok(streamingOutput).build();
    }

    /**
     * Streams the result with a StAX writer inside a root element marked with class ServerResult,
     * skipping any DOM tree and downgrade pass.
     */
    @NotNull
    private Response writeResultDirectly(
            @NotNull Guid correlationId,
            @Nullable Object result,
            @NotNull Set<ModelChangeInfo> argumentUpgrades,
            @NotNull RestApiCallSystemInfoContainer systemInfoContainer,
            @NotNull Collection<RestApiError> restApiWarnings) {

        // No downgrades are reported on this path, hence the empty set.
        RestApiCallResult restResult = RestApiCallResult.buildResult(correlationId, result, argumentUpgrades, Collections.emptySet(), systemInfoContainer, restApiWarnings);

        restResult.logResult(requestInfo, null);

        StreamingOutput streamingOutput = (outputStream) -> {
            long timeStart = System.nanoTime();
            try {
                final ProgressCountBufferedOutputStream out = new ProgressCountBufferedOutputStream(outputStream);
                OutputStreamWriter streamWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                final XMLStreamWriter writer = XmlOutputStreamFactory.createWriter(streamWriter);

                writer.writeStartElement("result");
                writer.writeAttribute("cls", "ServerResult");
                restResult.writeTo(writer);
                writer.writeEndElement();
                writer.writeEndDocument();
                writer.flush();
                logResponseSize(out.getBytesCount());
            } catch (Exception e) {
                // Checked exceptions such as XMLStreamException are rethrown through
                // RestoException, because the lambda may only throw IOException.
                throw RestoException.rethrow(e);
            } finally {
                long timeFinish = System.nanoTime();
                ServiceMethodCallStatistic.logWriteTime(timeFinish - timeStart);
            }
        };

        return Response.ok(streamingOutput).build();
    }

    /**
     * Reports bytes and MiB; for example 3145728 bytes gives 3145728 / 1024 / 1024 = 3.00 MiB.
     */
    private void logResponseSize(int totalBytes) {
        ActivityLogger.LOG.debug.format(
                "%-9s REST API result  '%s.%s' response size: %s bytes (%.2f MiB)",
                "Writing",
                methodCaller.getMethod().getDeclaringClass().getSimpleName(),
                methodCaller.getMethod().getName(),
                totalBytes, 1.0 * totalBytes / 1024 / 1024);
    }

    /**
     * Парсит xml запроса, логгируя размер запроса и, в trace, частичный контент запроса.
     *
     * @return xml запроса в виде XMLValue.
     */
    @NotNull
    private XMLValue parseRequest() {
        // With trace logging on, up to 10 KiB of the body is printed before parsing, and the
        // counted size then covers the whole stream read by the parser.
        InputStream is = requestInputStream;
        if (ActivityLogger.LOG.isTraceEnabled()) {
            final int logLimit = 10 * 1024;
            // The pushback buffer is sized to the log limit so the bytes read for the log can be
            // returned to the stream before the parser reads it.
            PushbackInputStream pushbackInputStream = new PushbackInputStream(is, logLimit);
            is = pushbackInputStream;
            try {
                ActivityLogger.LOG.trace.format(
                        "%-9s REST API request '%s.%s' request body: %s",
                        "Printing",
                        caller.getServiceClass().getSimpleName(),
                        methodCaller.getMethod().getName(),
                        LoggingUtils.limitedInputStreamRead(pushbackInputStream, logLimit));
            } catch (Exception e) {
                // A failure while printing the body is logged as a warning and does not stop
                // parsing.
                ActivityLogger.LOG.warn.stacktrace(e);
            }
        }

        // Counts bytes as the parser pulls them, giving the request size after parsing finishes.
        CountingInputStream countingInputStream = new CountingInputStream(is);
        XMLValue xmlArguments = parseRequest(countingInputStream);
        long readBytes = countingInputStream.getByteCount();
        ActivityLogger.LOG.debug.format(
                "%-9s REST API request '%s.%s' request size: %s bytes (%.2f MiB)",
                "Reading",
                caller.getServiceClass().getSimpleName(),
                methodCaller.getMethod().getName(),
                readBytes, 1.0 * readBytes / 1024 / 1024);
        return xmlArguments;
    }

    /**
     * Reads the whole document through StAX events into dom4j and wraps its root element, so
     * argument lookup works on named children of that root.
     */
    private static XMLValue parseRequest(@NotNull InputStream is) {
        try {
            STAXEventReader reader = new STAXEventReader();
            // XMLStreamException is rethrown unchecked via RestoException; the stream is not
            // closed here.
            Document document = reader.readDocument(XmlInputStreamFactory.createXmlEventReader(is));
            return new XMLValue(document.getRootElement());
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Unlike upgrade, this runs even when modelChanges is null and passes isDowngrade=true to
     * visit, which enables deletion of unsupported entries. The whole traversal runs inside a
     * NonCachedEntitiesDbAccessContext call.
     */
    @NotNull
    private Set<ModelChangeInfo> downgrade(
            @NotNull XMLValue value,
            @NotNull Type type,
            @Nullable Set<String> modelChanges) {
        final BiFunction<XMLValue, String, Map<String, Boolean>> updater =
                (xmlValue, className) -> RestoServiceLocator.get(ReplicationModelAdapter.class).downgrade(xmlValue, className, modelChanges);
        long downgradeStart = System.nanoTime();
        Set<ModelChangeInfo> result = NonCachedEntitiesDbAccessContext.callInContext(() -> visit(value, type, updater, new IdentityHashSet(), true));
        ServiceMethodCallStatistic.logDowngradeTime(System.nanoTime() - downgradeStart);
        return result;
    }

    /**
     * Returns an empty set without walking anything when no change set was sent, so arguments are
     * then converted exactly as received.
     */
    @NotNull
    private Set<ModelChangeInfo> upgrade(
            @NotNull XMLValue value,
            @NotNull Type type,
            @Nullable Set<String> modelChanges) {
        if (modelChanges == null) {
            return Collections.emptySet();
        }
        final BiFunction<XMLValue, String, Map<String, Boolean>> updater =
                (xmlValue, className) -> RestoServiceLocator.get(ReplicationModelAdapter.class).upgrade(xmlValue, className, modelChanges);
        long upgradeStart = System.nanoTime();
        // isDowngrade=false means visit never deletes nodes for unsupportedClasses while
        // upgrading; removal can still happen when an UnsupportedDataClassException is caught
        // during the traversal.
        Set<ModelChangeInfo> result = NonCachedEntitiesDbAccessContext.callInContext(() -> visit(value, type, updater, new IdentityHashSet(), false));
        ServiceMethodCallStatistic.logUpgradeTime(System.nanoTime() - upgradeStart);
        return result;
    }

    /**
     * Walks an XML value recursively, guided by the declared type and the concrete class name in
     * the XML, and applies updater to every entity or data-class node. It returns the
     * ModelChangeInfo records for the changes that the updater reports, with the class name,
     * change key and Boolean flag of each. Maps and collections are descended element by element,
     * data classes field by field. An UnsupportedDataClassException from a child removes that
     * element from its map or collection; it propagates past ordinary data classes, which do not
     * catch it.
     */
    @NotNull
    private Set<ModelChangeInfo> visit(
            @NotNull XMLValue value,
            @NotNull Type type,
            @NotNull BiFunction<XMLValue, String, Map<String, Boolean>> updater,
            @NotNull IdentityHashSet<XMLValue> alreadyScanned,
            boolean isDowngrade) {
        // Null and atomic values carry nothing to update, and the identity set stops the same node
        // from being visited twice.
        if (value.isNull() || value.isAtomic() || alreadyScanned.contains(value)) {
            return Collections.emptySet();
        }
        final GenericType formalType = GenericType.of(type);
        Class<?> actualType = getActualType(value, type);

        // A ByValue node is re-visited below as the same XMLValue with its inner type, so marking
        // it here would make that second visit return immediately.
        if (!ByValue.class.isAssignableFrom(actualType)) {
            alreadyScanned.add(value);
        }

        if (EntitiesUpdateItem.class.isAssignableFrom(actualType)) {
            String itemType = value.getChild("type").getStringValue();
            // During downgrade an update item whose "type" text is unsupported is removed whole,
            // before any of its contents are visited.
            if (isDowngrade && unsupportedClasses.contains(itemType)) {
                value.deleteFromParent();
                return Collections.emptySet();
            }
        } else if (isDowngrade && User.class.isAssignableFrom(actualType)) {
            XMLValue passwordHash = value.tryGetChild("passwordHash");
            if (passwordHash != null) {
                // The hash is blanked in the XML during the downgrade pass only, so incoming
                // arguments keep the hash the client sent.
                passwordHash.setStringValue("");
            }
        }

        // Key and value types come from the concrete class when it yields exactly two type
        // arguments, otherwise from the declared type; if neither does, the call fails.
        if (Map.class.isAssignableFrom(actualType)) {
            Type[] genericTypeArguments = GenericType.of(actualType).getActualTypeArguments();
            if (genericTypeArguments.length != 2) {
                genericTypeArguments = formalType.getActualTypeArguments();
            }
            if (genericTypeArguments.length != 2) {
                throw RestoException.format("Map generic parameter types size not equal 2: %s", Arrays.deepToString(genericTypeArguments));
            }
            Type mapKeyType = genericTypeArguments[0];
            Type mapValueType = genericTypeArguments[1];
            List<XMLValue> keysAndValues = value.getCollectionValue();
            Set<ModelChangeInfo> result = new HashSet<>();
            // The map is stored as a flat list of alternating <k> and <v> elements, so an odd
            // count such as 5 cannot be split into pairs.
            if (keysAndValues.size() % 2 != 0) {
                throw Exceptions.illegalState("Total number of keys and value in the map is odd");
            }
            // Pairs are read at indices i and i+1: 0/1, 2/3 and so on; each index is checked for
            // the expected element name.
            for (int i = 0; i < keysAndValues.size(); i += 2) {
                XMLValue mapKey = keysAndValues.get(i);
                if (!"k".equals(mapKey.getElementName())) {
                    throw Exceptions.illegalState(
                            "<k> element expected, but <%s> found.", mapKey.getElementName());
                }
                XMLValue mapValue = keysAndValues.get(i + 1);
                if (!"v".equals(mapValue.getElementName())) {
                    throw Exceptions.illegalState(
                            "<v> element expected, but <%s> found.", mapValue.getElementName());
                }
                // During downgrade a pair is removed together when either the key's or the value's
                // resolved simple class name is unsupported.
                if (isDowngrade && (unsupportedClasses.contains(getActualType(mapKey, mapKeyType).getSimpleName()) ||
                        unsupportedClasses.contains(getActualType(mapValue, mapValueType).getSimpleName()))) {
                    keysAndValues.get(i).deleteFromParent();
                    keysAndValues.get(i + 1).deleteFromParent();
                    continue;
                }
                try {
                    result.addAll(visit(mapKey, mapKeyType, updater, alreadyScanned, isDowngrade));
                    result.addAll(visit(mapValue, mapValueType, updater, alreadyScanned, isDowngrade));
                } catch (UnsupportedDataClassException e) {
                    keysAndValues.get(i).deleteFromParent();
                    keysAndValues.get(i + 1).deleteFromParent();
                }
            }
            return result;

        } else if (Collection.class.isAssignableFrom(actualType)) {

            // The element type comes from the declared type's single type argument, not from the
            // concrete collection class.
            Type itemType = getCollectionItemType(formalType);
            Set<ModelChangeInfo> result = new HashSet<>();
            for (XMLValue item : value.getCollectionValue()) {
                // Unsupported items are dropped during downgrade before being visited; items
                // failing with UnsupportedDataClassException are dropped in either direction.
                if (isDowngrade && unsupportedClasses.contains(getActualType(item, itemType).getSimpleName())) {
                    item.deleteFromParent();
                    continue;
                }
                try {
                    result.addAll(visit(item, itemType, updater, alreadyScanned, isDowngrade));
                } catch (UnsupportedDataClassException e) {
                    item.deleteFromParent();
                }
            }
            return result;
        } else if (CachedEntity.class.isAssignableFrom(actualType) || TypesUtil.isDataClass(actualType)) {

            // The updater gets the resolver's name for the concrete class and rewrites this node
            // in place; each returned map entry becomes one ModelChangeInfo.
            String actualClassName = RestoServiceLocator.get(ClassResolver.class).getName(actualType);
            Map<String, Boolean> upgrades = updater.apply(value, actualClassName);
            Set<ModelChangeInfo> result = upgrades.entrySet()
                    .stream()
                    .map(entry -> new ModelChangeInfo(actualClassName, entry.getKey(), entry.getValue()))
                    .collect(Collectors.toSet());

            // Fields are visited after the node itself has been updated, so they are read from the
            // already rewritten XML; fields absent from the XML are skipped.
            for (Field field : ClassMetaData.getMetaData(actualType).getFields()) {
                XMLValue fieldValue = value.tryGetChild(field.getName());
                if (fieldValue == null) {
                    continue;
                }
                try {
                    result.addAll(visit(fieldValue, field.getGenericType(), updater, alreadyScanned, isDowngrade));
                } catch (UnsupportedDataClassException e) {
                    // An unsupported field value inside an update item removes the whole item; for
                    // any other class the exception goes up to the enclosing collection or map.
                    if (EntitiesUpdateItem.class.isAssignableFrom(actualType)) {
                        value.deleteFromParent();
                        return Collections.emptySet();
                    } else {
                        throw e;
                    }

                }
            }

            return result;
        } else if (ByValue.class.isAssignableFrom(actualType)) {
            // A ByValue's inner type is taken as its single type argument and the same node is
            // visited again with that type.
            Type itemType = getCollectionItemType(formalType);
            return visit(value, itemType, updater, alreadyScanned, isDowngrade);
        }
        // Types outside maps, collections, entities, data classes and ByValue cannot be walked and
        // fail the call.
        throw RestoException.format("Unknown class %s", actualType);
    }

    /**
     * Prefers the concrete class name stored in the XML when the resolver knows it, so subclasses
     * are handled by their own metadata; an unknown or missing name falls back to the raw declared
     * type, for example List for List<Foo>.
     */
    @NotNull
    private static Class<?> getActualType(@NotNull XMLValue value, @NotNull Type type) {
        GenericType formalType = GenericType.of(type);
        Class<?> result = Optional.ofNullable(value.tryGetConcreteClassName())
                .filter((String name) -> RestoServiceLocator.get(ClassResolver.class).isKnownClass(name))
                .map((String name) -> {
                    Class c = RestoServiceLocator.get(ClassResolver.class).forName(name);
                    return c;
                })
                .orElse(formalType.getRawType());
        return result;
    }

    /**
     * Builds the EntitiesUpdate argument from the request's revision and fullUpdate values with
     * the already converted items.
     */
    @NotNull
    private static EntitiesUpdate createEntitiesUpdate(
            @NotNull XMLValue entitiesUpdate,
            @NotNull Collection<EntitiesUpdateItem> entitiesUpdateItems) {
        int revision = entitiesUpdate.getChild("revision").getIntValue();
        // The instance id is taken from the local SystemEnvironment, not from the request XML.
        Guid serverInstanceId = RestoServiceLocator.get(SystemEnvironment.class).getInstanceId();
        boolean fullUpdate = entitiesUpdate.getChild("fullUpdate").getBooleanValue();
        EntitiesUpdate result = new EntitiesUpdate(revision, serverInstanceId, fullUpdate);
        result.addEntities(entitiesUpdateItems);
        return result;

    }

    /**
     * Handles only two result shapes, EntitiesUpdate and Collection<ByValue<T>> where T is a
     * PersistedEntity type; any other result is left untouched. Users are replaced by deep clones
     * with an empty hash rather than modified, so the original User objects keep their hash.
     */
    private static void clearUserPasswordHash(@NotNull Object result, @NotNull Type resultType) {
        GenericType genericType = GenericType.of(resultType);
        if (EntitiesUpdate.class.isAssignableFrom(genericType.getRawType())) {
            EntitiesUpdate entitiesUpdate = (EntitiesUpdate) result;
            for (EntitiesUpdateItem item : entitiesUpdate.getItems()) {
                if (item.getEntity() != null && item.getEntity() instanceof User) {
                    User user = (User) item.getEntity();
                    // The clone is stored back into the item, so the serialized update carries the
                    // blanked copy.
                    User copy = XMLConverter.INSTANCE.deepClone(user, false);
                    copy.setPasswordHash("");
                    item.setEntity(copy);
                }
            }
        } else if (Collection.class.isAssignableFrom(genericType.getRawType())) {
            Type itemType = getCollectionItemType(genericType);
            GenericType genericItemType = GenericType.of(itemType);
            if (ByValue.class.isAssignableFrom(genericItemType.getRawType())) {
                Type byValueItemType = getCollectionItemType(genericItemType);
                GenericType genericByValueItemType = GenericType.of(byValueItemType);
                if (PersistedEntity.class.isAssignableFrom(genericByValueItemType.getRawType())) {
                    // The collection is rebuilt into a list and then refilled in the same
                    // iteration order; this needs a mutable collection.
                    Collection<ByValue<PersistedEntity>> collection = (Collection) result;
                    List<ByValue<PersistedEntity>> updatedCollection = new ArrayList<>();
                    for (ByValue<PersistedEntity> item : collection) {
                        if (item.value() instanceof User) {
                            User user = (User) item.value();
                            User copy = XMLConverter.INSTANCE.deepClone(user, false);
                            copy.setPasswordHash("");
                            updatedCollection.add(ByValue.wrap(copy));
                        } else {
                            updatedCollection.add(item);
                        }
                    }
                    // Clearing and refilling keeps the same collection instance that the result
                    // object refers to.
                    collection.clear();
                    collection.addAll(updatedCollection);
                }
            }
        }
    }

    /**
     * Requires exactly one type argument; a raw List or a Map type makes the call fail.
     */
    @NotNull
    private static Type getCollectionItemType(@NotNull GenericType collectionType) {
        Type[] actualTypeArguments = collectionType.getActualTypeArguments();
        if (actualTypeArguments.length != 1) {
            throw RestoException.format("Collection generic parameter types size not equal 1: %s", Arrays.deepToString(actualTypeArguments));
        }
        // Uses the argument's parameterized form when GenericType provides one and the plain
        // argument type otherwise.
        return Optional.of(GenericType.of(actualTypeArguments[0]))
                .map(GenericType::getParameterizedType)
                .map((Type t) -> t)
                .orElse(actualTypeArguments[0]);
    }
}
