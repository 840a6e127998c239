/*
 * Client of the courier logistics service: posts a JSON request to the service address set by the
 * delivery-logistics-service-uri property and returns the JSON answer. Any status but 200 is an
 * error.
 */
package resto.front.deliveryLogistics.service;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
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

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.security.ssl.httpclient.RestoHttpClientUtil;

/**
 * Used only through its static method; the private constructor keeps it from being instantiated.
 */
public class SmartCourierService {

    private static final String SERVICE_URI_PROPERTY = "delivery-logistics-service-uri";
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    private static final int SO_TIMEOUT_MS = 30000;

    private SmartCourierService() {
    }

    /**
     * Throws RestoException when the address is blank, when the call fails with an IOException, or
     * when the answer is not 200. Otherwise it returns the trimmed body.
     */
    @NotNull
    public static String sendRequest(@NotNull String jsonRequest) {
        // A missing property falls back to the empty string, which the blank check below rejects.
        String uri = RestoServiceLocator.get(RestoProperties.class)
                .getPropertyOptional(SERVICE_URI_PROPERTY, RestoProperties.PropertyType.STRING, "");
        if (StringUtils.isBlank(uri)) {
            throw RestoException.format("Courier logistics service address (%s) is not set.", SERVICE_URI_PROPERTY);
        }

        // A new client is built on each call, with 5 s to connect and 30 s to wait for data, and
        // it is shut down in the finally block.
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT_MS);
        httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT_MS);
        httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        HttpClient httpClient = RestoHttpClientUtil.newDefaultHttpClient(httpParams);

        HttpPost post = new HttpPost(uri);
        post.addHeader("accept", "application/json");
        try {
            post.setEntity(new StringEntity(jsonRequest, "application/json", "UTF-8"));
            HttpResponse response = httpClient.execute(post);
            // The body is read before the status check, so the text of a failing answer goes into
            // the exception message.
            String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Only exactly 200 passes; other 2xx codes such as 204 are treated as errors too.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw RestoException.format("Courier logistics service answered %s: %s", response.getStatusLine(), responseBody);
            }
            return StringUtils.trimToEmpty(responseBody);
        } catch (IOException e) {
            // Wraps the IOException and names the address that was tried.
            throw RestoException.wrap(e).format("Cannot send request to courier logistics service %s.", uri);
        } finally {
            // Runs on return and on every exception, releasing the connections of this per-call
            // client.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
