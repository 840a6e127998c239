/*
 * Delivers a text message to a receiver, first as a push to a configured URL for order
 * notifications and otherwise, or as a fallback, as an SMS upload. The SMS path checks whether
 * exchange is allowed, builds a request from the current server and license, gzips its JSON and
 * posts it, then parses the JSON reply into a SendSmsResult. The push path reuses one lazily built
 * HttpClient held in a field, and that client is rebuilt after a state error.
 */
package resto.iikonet.sms;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.delivery.DeliverySmsSendingMode;
import resto.front.delivery.DeliverySmsSendingSettings;
import resto.frontnet.sms.SmsSendingClient;
import resto.frontnet.sms.SmsSendingRequest;
import resto.iikobiz.CheckExchange;
import resto.iikobiz.IikoNetCheckExchangeClient;
import resto.iikonet.GZipUtil;
import resto.iikonet.IikoNetClientException;
import resto.iikonet.IikoNetRestClient;
import resto.iikonet.orders.DeliveryPushMessage;
import resto.licensing.LicenseService;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.log4j.RestoLogger;

public class SendSmsRestClient extends IikoNetRestClient implements SmsSendingClient {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Built once in the constructor and used as the target of every SMS upload.
     */
    @NotNull
    private final String sendSmsAddress;

    private HttpClient httpClient;

    protected SendSmsRestClient(RestoProperties restoProperties) {
        super(restoProperties);

        String mainUploadAddress = restoProperties.getIikoBizNomenclatureExportAddress();
        // The SMS endpoint is derived from the nomenclature export address by appending this path,
        // so both share one base address.
        this.sendSmsAddress = createUploadAddress("rmsExchange/sendSms", mainUploadAddress);
    }

    @Override
    public SendSmsResult sendMessage(@NotNull String receiver, @NotNull String text, @Nullable SmsSendingRequest pushBody) {
        // Settings are read on every call, so changes to the mode or the push URL apply to the
        // next message without a restart.
        DeliverySmsSendingSettings smsSettings = RestoServiceLocator.get(EntityManager.class).getSingleton(DeliverySmsSendingSettings.class);

        // Order notifications go by push first; SMS is the fallback unless the mode is push-only
        boolean isOrderNotification = pushBody != null && pushBody.getOrderId() != null;
        // With any other mode, or with no order id, the push step is skipped and the message goes
        // straight to SMS.
        if (isOrderNotification && (smsSettings.getMode() == DeliverySmsSendingMode.PUSH_ONLY || smsSettings.getMode() == DeliverySmsSendingMode.PUSH_OR_SMS)) {
            // A verification message sends only the order id, receiver and text, with every status
            // and order field left null. A status message also carries the status, sum, comment,
            // order type and source.
            boolean pushed = trySendPushMessage(receiver, text, smsSettings.getPushUrl(), pushBody.isVerificationSms() ?
                    new DeliveryPushMessage(pushBody.getOrderId().toUUID(), null, pushBody.getReceiver(), pushBody.getText(), null, null, null, null) :
                    new DeliveryPushMessage(pushBody.getOrderId().toUUID(), pushBody.getDeliveryStatus(), pushBody.getReceiver(), pushBody.getText(), pushBody.getSum(), pushBody.getComment(), pushBody.getOrderType(), pushBody.getSource())
            );
            if (pushed) {
                // A push result has an empty server id and sentByPush set to true, so callers can
                // tell it from a real SMS reply.
                return new SendSmsResult(Guid.EMPTY.toUUID(), true, "", true);
            }
            if (smsSettings.getMode() == DeliverySmsSendingMode.PUSH_ONLY) {
                // In PUSH_OR_SMS mode a failed push falls through to sendSms below.
                return new SendSmsResult(Guid.EMPTY.toUUID(), false, LocalizationUtil.getMessage(RestoServerResources.SMS_SENDING_FAILED_TO_PUSH, receiver), false);
            }
        }

        return sendSms(receiver, text);
    }

    private SendSmsResult sendSms(@NotNull String receiver, @NotNull String text) {
        // A blocked or unknown exchange status yields a failed result rather than an exception.
        // Only transport or JSON parse errors are rethrown.
        IikoNetCheckExchangeClient checkExchangeClient = RestoServiceLocator.getInstance().getService(IikoNetCheckExchangeClient.class, "iikoBizCheckExchangeClient");
        CheckExchange status = checkExchangeClient.checkExchangeIsPossible();
        if (status == CheckExchange.ALLOWED) {
            SendSmsRequest request = createSendSmsRequest(receiver, text);
            try {
                String finalRequest = gson.toJson(request);
                // The SMS time-to-live from the properties is passed with the gzipped body, and
                // the clientId header value comes from the request's CRM id.
                String response = this.sendInternalGzippedData(sendSmsAddress, request.getClientId(), GZipUtil.compress(finalRequest), restoProperties.getSmsTimeToLive());
                return gson.fromJson(response, SendSmsResult.class);
            }
            catch (IikoNetClientException | JsonSyntaxException ex) {
                throw RestoException.rethrow(ex);
            }
        }
        return new SendSmsResult(Guid.EMPTY.toUUID(), false, String.format("JMS: exchange with iikoBiz is not allowed. Current exchange status: %s", status), false);
    }

    /**
     * Never throws. Every failure is logged and reported as false, so sendMessage can choose
     * between the SMS fallback and a push-only failure.
     */
    @NotTransacted
    private boolean trySendPushMessage(@NotNull String receiver, @NotNull String text, @NotNull String pushUrl, @NotNull DeliveryPushMessage pushBody) {
        try {
            HttpPost post = createHttpPostWithMarkerHeaders(pushUrl);

            String msg = new Gson().toJson(pushBody);
            StringEntity entity = new StringEntity(msg, "application/json", "UTF-8");
            post.setEntity(entity);

            HttpResponse response = getHttpClient().execute(post);

            // Only HTTP 200 counts as delivered. Any other status, such as 202 or 204, is logged
            // with its body and treated as a failure.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // The response body is consumed so the connection goes back to the client for
                // reuse.
                EntityUtils.consume(response.getEntity());
                return true;
            }

            String responseBody = EntityUtils.toString(response.getEntity());
            String error = String.format("Cannot send data: \nRequest: receiver '%s', text '%s'\nResponse: %s, Status: %s, Body: '%s'", receiver, text, response, response.getStatusLine(), responseBody);
            LOG.error(error);
        } catch (UnsupportedEncodingException e) {
            LOG.error.format(e, "Cannot encode json for upload. Upload address %s", pushUrl);
        } catch (IOException e) {
            LOG.error.format(e, "Cannot send request for upload");
        } catch (IllegalStateException e) {
            LOG.error.format(e, "HttpClient was in incorrect state: ");
            // drop the broken client so the next call creates a fresh one
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            httpClient = null;
        } catch (Exception ex) {
            LOG.error.format(ex, "Unexpected error happened while trying to send push message: ");
        }
        return false;
    }

    /**
     * The client is created on first use, or again after the field is cleared. The push timeout
     * from the properties is used for both the connect timeout and the socket read timeout, in
     * milliseconds.
     */
    private HttpClient getHttpClient() {
        if (httpClient == null) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, restoProperties.getDeliveryNotificationPushTimeout());
            HttpConnectionParams.setSoTimeout(httpParams, restoProperties.getDeliveryNotificationPushTimeout());
            this.httpClient = RestoHttpClientUtil.newDefaultHttpClient(httpParams);
        }
        return httpClient;
    }

    private static SendSmsRequest createSendSmsRequest(String receiver, String text) {
        // Preconditions: the server instance must be well formed and the current node must not be
        // a chain node. Otherwise a RestoException is thrown before any network call is made.
        ServerInstance serverInstance = ServerInstance.getCurrentUnsafe();
        if (!serverInstance.isWellFormed()) throw RestoException.format("Server instance is not well formed.");
        if (serverInstance.getCurrentNode().isChainNode())
            throw RestoException.format("Cannot send sms from chain.");

        String crmId = LicenseService.processAndGetCrmIdNotNull();
        return new SendSmsRequest(crmId, null, text, receiver);
    }
}
