/*
 * Handles HTTP work with UOC. It sends POST requests through one shared client, with retries and
 * logging of failure responses. It checks whether this server may register, and it builds the
 * client with timeouts and UTF-8 charsets taken from RestoProperties.
 */
package resto.evoservices.uoc;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.licensing.ExternalConnectionChecker;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class UocHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String TRN_CORR_ID_HEADER = "TrnCorrelationId";
    public static final String TRN_EXCEPTION_HEADER = "TrnExceptionType";
    /**
     * Built when the class loads, so RestoProperties must already be available from
     * RestoServiceLocator before UocHelper is first used.
     */
    private static final HttpClient HTTP_CLIENT = buildHttpClient();
    /**
     * Guards the shared client, so only one POST runs at a time across threads.
     */
    private static final Object LOCK = new Object();

    public static boolean sendPost(String correlationId, HttpPost post, int attempts)
            throws IOException, InterruptedException {
        int counter = 0;
        Pair<String, String> statusMessage = null;
        // The counter runs from 0 through attempts, so attempts of 2 allow up to three requests,
        // with a 5 second pause before each retry. An exception from execute leaves the loop at
        // once, without retrying.
        while (counter <= attempts) {
            if (counter != 0) {
                Thread.sleep(5000);
            }

            synchronized (LOCK) {
                HttpResponse response = HTTP_CLIENT.execute(post);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    String httpStatusString = response.getStatusLine().toString();
                    Header exceptionHeader = response.getFirstHeader(TRN_EXCEPTION_HEADER);
                    String exceptionType = exceptionHeader == null ? null : exceptionHeader.getValue();
                    Pair<String, String> currentStatusMessage = Pair.create(httpStatusString, exceptionType);

                    // Logs only when the status line and exception header differ from the previous
                    // failure, so the same failure repeated is logged once.
                    if (!Objects.equals(statusMessage, currentStatusMessage)) {
                        LOG.debug.format("correlationId: [%s]. UOC response (http %s) TrnExceptionType: %s, body: %s",
                                correlationId,
                                httpStatusString,
                                exceptionType,
                                IOUtils.toString(response.getEntity().getContent(), "UTF-8"));
                        statusMessage = currentStatusMessage;
                    }

                    // Consuming the entity releases the connection before the next attempt.
                    EntityUtils.consume(response.getEntity());

                    counter++;
                } else {
                    EntityUtils.consume(response.getEntity());
                    return true; // OK.
                }
            }
        }
        return false;
    }

    public static Pair<Boolean, String> registrationEnable() {
        boolean success = true;
        String error = null;

        // All checks run in turn, and a later failure overwrites the message of an earlier one, so
        // the error holds the last failing reason.
        if (!ExternalConnectionChecker.canWorkWithIikoTransport()) {
            error = "Will not register server with developer license in Uoc.";
            success = false;
        }

        ServerNode serverNode = ServerInstance.getCurrent().getCurrentNode();
        // Chain nodes pass this check without a department; other nodes need an RMS department.
        if (!serverNode.isChainNode() && serverNode.getRmsDepartment() == null) {
            error = "Will not register in Uoc because server is not registered yet.";
            success = false;
        }


        if (RestoServiceLocator.get(RestoProperties.class).getUocRegistrationUrl() == null) {
            error = "Will not register server in Uoc because uoc-server-url property is not specified.";
            success = false;
        }

        if (error != null) {
            LOG.info(error);
        }

        return new Pair<>(success, error);
    }

    @NotNull
    public static HttpClient buildHttpClient() {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        HttpParams httpParams = new BasicHttpParams();
        // The connect and socket timeouts both come from RestoProperties, so a slow UOC endpoint
        // fails according to configuration rather than hanging.
        httpParams.setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT,
                restoProperties.getUocTimeoutMillis());
        httpParams.setParameter(
                CoreConnectionPNames.SO_TIMEOUT,
                restoProperties.getUocSoTimeoutMillis());
        httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        httpParams.setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");

        return RestoHttpClientUtil.newDefaultHttpClient(httpParams);
    }
}
