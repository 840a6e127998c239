/*
 * Lets the front end ask an external HTTP service to assign a delivery to terminals and zones.
 * assignDeliveryToTerminal reads the service URL from the DeliveryRestrictions singleton, converts
 * the front-end request into the wire type, and hands it to assignDeliveryToTerminalInternal. That
 * method serializes it with the shared Gson instance and calls sendRequest to POST it. The JSON
 * reply goes back the same way: Gson parses it, then it is converted into the front-end response.
 * isEnabled is a separate read-only check of the feature flag that the front end can query before
 * asking for an assignation.
 */
package resto.front.deliveryExternalAssignation.service;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.StopWatch;

import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.deliveryExternalAssignation.converter.DeliveryExternalAssignationConverter;
import resto.front.deliveryExternalAssignation.data.AssignDeliveryToTerminalRequest;
import resto.front.deliveryExternalAssignation.data.AssignDeliveryToTerminalResponse;
import resto.front.deliveryExternalAssignation.dto.AssignationRequest;
import resto.front.deliveryExternalAssignation.dto.AssignationResponse;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.rpc.VisibleForFront.ImpersonationMode;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис автоматической привязки зон и терминалов на УФ с помощью
 * внешнего сервиса.
 *
 */
@RemoteService(name = "DeliveryExternalAssignation")
public class DeliveryExternalAssignationService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Таймаут подключения к внешнему сервису.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;

    /**
     * Таймаут сокета.
     */
    private static final int SO_TIMEOUT_MS = 1000;

    /**
     * Built once when the class loads and shared by every call. Gson instances are thread-safe, so
     * concurrent requests can reuse it.
     */
    @NotNull private static Gson gson = createGson();

    /**
     * Включена ли опция автоматического назанчения.
     *
     * @return <code>true</code>, если назначение включено.
     */
    @NotTransacted
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @VisibleForFront(impersonationMode = ImpersonationMode.ALLOWED)
    @SuppressWarnings("unused")
    public static boolean isEnabled() {
        // Read from RestoProperties on each call rather than cached, so a changed property takes
        // effect on the next query.
        return RestoServiceLocator.get(RestoProperties.class).isDeliveryExternalAssignationEnabled();
    }

    /**
     * Вызов внешнего сервиса для получения списка терминалов
     *
     * @param request Запрос вызова сервиса
     * @return Ответ вызова с терминами с привязнными зонами
     */
    @VisibleForFront(impersonationMode = ImpersonationMode.ALLOWED)
    @UsesDB(requiresSync = false)
    @SuppressWarnings({"unused", "Contract"})
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    public static AssignationResponse assignDeliveryToTerminal(@Arg("request") AssignationRequest request) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final DeliveryRestrictions restrictions = entityManager.getSingleton(DeliveryRestrictions.class);
        // A blank or missing URL is rejected here, before any conversion or network work, with an
        // error the front end can display.
        final String externalAssignationServiceUrl = restrictions.getExternalAssignationServiceUrl();
        if (StringUtils.isBlank(externalAssignationServiceUrl)) {
            throw DisplayableException.error(RestoServerErrors.ExternalAssignationServiceErrorUrlNotSet);
        }

        // Converts to the wire format, calls the service and converts the reply back. Any failure
        // during the call surfaces as the displayable error thrown by
        // assignDeliveryToTerminalInternal.
        final AssignDeliveryToTerminalRequest serviceRequest = DeliveryExternalAssignationConverter.convertRequest(request);
        final AssignDeliveryToTerminalResponse response = assignDeliveryToTerminalInternal(externalAssignationServiceUrl, serviceRequest);
        return DeliveryExternalAssignationConverter.convertResponse(response);
    }

    /**
     * Во внешний сервис автоматической привязки посылается запрос
     * на назначение.
     *
     */
    private static AssignDeliveryToTerminalResponse assignDeliveryToTerminalInternal(String externalAssignationServiceUrl,
                                                                                     AssignDeliveryToTerminalRequest request) {
        try {
            final String jsonRequest = gson.toJson(request);
            // Request and response bodies are logged in full at info level, together with the
            // target URL.
            LOG.info(String.format("Request to remote service (%s): %s", externalAssignationServiceUrl, jsonRequest));
            final String response = sendRequest(externalAssignationServiceUrl, jsonRequest);
            LOG.info(String.format("Response from remote service: %s", response));
            return gson.fromJson(response, AssignDeliveryToTerminalResponse.class);

        } catch (Exception e) {
            // Every exception is replaced by one displayable error with code CONNECT_ASSIGNATION,
            // with the original kept as the cause. This covers encoding errors, connection errors,
            // non-200 replies and JSON parse failures.
            throw DisplayableException.message(RestoServerErrors.ExternalAssignationServiceError)
                    .code(Err.CONNECT_ASSIGNATION)
                    .cause(e);
        }
    }

    /**
     * Отправляет запрос на внешний сервис.
     *
     * @param params JSON-строка с параметрами назначения
     * @return значение из ответа
     * @throws Exception проброс ошибок отправки
     */
    private static String sendRequest(String uri, String params) throws Exception {
        HttpParams httpParams = new BasicHttpParams();
        // Timeouts come from RestoProperties on every request, so the connection and socket limits
        // can change without a restart. Body and header elements are encoded as UTF-8.
        httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, RestoServiceLocator.get(RestoProperties.class)
                .getDeliveryExternalAssignationConnectionTimeout());
        httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, RestoServiceLocator.get(RestoProperties.class)
                .getDeliveryExternalAssignationSoTimeout());
        httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        httpParams.setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");

        // A new client is created for each request and is not shared between calls.
        final HttpClient httpClient = RestoHttpClientUtil.newDefaultHttpClient(httpParams);
        HttpPost post = new HttpPost(uri);
        post.addHeader("accept", "application/json");
        post.addHeader("content-type", "application/json");

        final StringEntity entity;
        try {
            // The content type is set both by header and by the entity. A charset failure is
            // reported with its own message instead of the generic send error below.
            entity = new StringEntity(params, "application/json", "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw RestoException.wrap(ex).format("Cannot encode json for external assignation service.");
        }

        post.setEntity(entity);

        try {
            // The stopwatch stops in a finally block, so the elapsed time is logged at debug level
            // even when execute throws, for example on a timeout.
            final StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            final HttpResponse response;
            try {
                response = httpClient.execute(post);
            } finally {
                stopWatch.stop();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("External assignation HTTP query took %d ms.", stopWatch.getLastTaskTimeMillis()));
                }
            }
            HttpEntity responseEntity = response.getEntity();
            String responseBody = EntityUtils.toString(responseEntity, "UTF-8");

            // Only status 200 counts as success. Any other code, including other 2xx codes such as
            // 201, throws with the response, status line and body in the message.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw RestoException.format("Cannot send data. Response: {%s}, Status: {%s}, Body: {%s}",
                        response, response.getStatusLine(), responseBody);
            }

            // Surrounding whitespace is trimmed so the text handed to Gson starts with the JSON
            // itself.
            return StringUtils.trimToEmpty(responseBody);
        } catch (IOException ex) {
            // Network failures such as refused connections or read timeouts arrive as IOException
            // and are wrapped with a send-specific message.
            throw RestoException.wrap(ex).format("Cannot send request for assignation.");
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Создание сериализатора с настроенным UUID сериализатором
     *
     * @return Возвращает сериализатор
     */
    @NotNull
    private static Gson createGson() {
        // Guid gets both a serializer and a deserializer so it round-trips. UPPER_CAMEL_CASE turns
        // a Java field such as terminalId into the JSON key TerminalId.
        return new GsonBuilder()
                .registerTypeAdapter(Guid.class, DeliveryExternalAssignationSerializer.guidSerializer)
                .registerTypeAdapter(Guid.class, DeliveryExternalAssignationSerializer.guidDeserializer)
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .create();
    }
}
