/*
 * Sends an e-mail through the iiko.biz exchange. It first asks the check-exchange service whether
 * exchange is allowed. If it is, it builds a request from the current server instance and CRM id,
 * turns it into JSON, gzips it, posts it to the sendEmail upload address and parses the reply into
 * a SendEmailResult. If not, it builds a failed result locally without any upload. Every failed
 * result is turned into a RestoException, so callers only receive successful ones.
 */
package resto.iikonet.email;

import java.util.UUID;

import com.google.gson.JsonSyntaxException;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.frontnet.email.EmailSendingClient;
import resto.iikobiz.CheckExchange;
import resto.iikobiz.IikoNetCheckExchangeClient;
import resto.iikonet.GZipUtil;
import resto.iikonet.IikoNetClientException;
import resto.iikonet.IikoNetRestClient;
import resto.licensing.LicenseService;
import resto.replication.ServerInstance;

/**
 * Rest client to iiko.biz.
 * Sends e-mail via iiko.biz.
 */
public class SendEmailRestClient extends IikoNetRestClient implements EmailSendingClient {
    @NotNull
    private final String sendEmailUploadAddress;

    protected SendEmailRestClient(RestoProperties restoProperties) {
        super(restoProperties);

        String mainUploadAddress = restoProperties.getIikoBizNomenclatureExportAddress();
        // The endpoint is derived once from the configured nomenclature export address and kept in
        // a final field.
        sendEmailUploadAddress = createUploadAddress("rmsExchange/sendEmail", mainUploadAddress);
    }

    @Override
    public SendEmailResult sendEmail(@NotNull String receiver, @NotNull String subject, @NotNull String body) {
        // The checker is looked up by name on every call rather than held in a field.
        final IikoNetCheckExchangeClient checkExchangeClient = RestoServiceLocator.getInstance()
                .getService(IikoNetCheckExchangeClient.class, "iikoBizCheckExchangeClient");
        CheckExchange status = checkExchangeClient.checkExchangeIsPossible();

        final SendEmailResult sendEmailResult;
        if (status == CheckExchange.ALLOWED) {
            SendEmailRequest sendEmailRequest = createSendEmailRequest(receiver, subject, body);

            // jms
            try {
                String finalRequest = gson.toJson(sendEmailRequest);

                // The upload also takes the client id from the request and the e-mail time-to-live
                // from the properties.
                String result = sendInternalGzippedData(sendEmailUploadAddress, sendEmailRequest.getClientId(), GZipUtil.compress(finalRequest),
                        restoProperties.getEmailTimeToLive());

                sendEmailResult = gson.fromJson(result, SendEmailResult.class);
            } catch (JsonSyntaxException | IikoNetClientException e) {
                // Parse and transport failures both surface as RestoException, so the code below
                // only sees a parsed result.
                throw RestoException.rethrow(e);
            }
        } else {
            // send to iiko.net via Jms is not allowed.
            sendEmailResult = new SendEmailResult(Guid.EMPTY.toUUID(), false, String.format("JMS: exchange with iikoBiz is not allowed. Current exchange status: %s", status));
        }

        // Remote and local failures are both handled here, with a generic message when the reply
        // carries no error text.
        if (sendEmailResult.isError()) {
            String errorText = sendEmailResult.getErrorText();
            if (errorText == null) {
                errorText = "Unknown error while sending e-mail with iiko.biz.";
            }
            throw new RestoException(errorText);
        }
        return sendEmailResult;
    }

    /**
     * Creates message request for sending email.
     */
    private static SendEmailRequest createSendEmailRequest(String receiver, String subject, String body) {
        // The request is refused before any upload unless the instance is well formed and is not a
        // chain node.
        ServerInstance serverInstance = ServerInstance.getCurrentUnsafe();

        if (!serverInstance.isWellFormed()) {
            throw RestoException.format("Server instance is not well formed.");
        }

        if (serverInstance.getCurrentNode().isChainNode()) {
            throw RestoException.format("Cannot send e-mail from chain.");
        }

        String crmId = LicenseService.processAndGetCrmIdNotNull();
        // The server id is always left null for e-mail requests.
        UUID knownServerId = null;

        return new SendEmailRequest(crmId, knownServerId, subject, body, receiver);
    }
}
