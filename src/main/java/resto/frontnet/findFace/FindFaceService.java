/*
 * Sends guest photos to an external FindFace service over HTTP, either to find a known face or to
 * store a new one in the department's gallery. Both public operations decode Base64 image data,
 * make sure the gallery exists, build an authorized POST from the department's iikoCard5 settings
 * and parse the JSON answer for a face id. The instance keeps a lazily built HttpClient and a
 * gallery flag across calls. The client is discarded on IllegalStateException, so the next call
 * creates a fresh one.
 */
package resto.frontnet.findFace;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.net.util.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.config.RestoSetupService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.card_processing.iikoCard51.IikoCard51DepartmentSettings;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "findFaceService")
public class FindFaceService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Built on first use by getHttpClient and reset to null after an IllegalStateException.
     */
    private HttpClient httpClient;
    /**
     * Becomes true only after the gallery request returns 200; until then every call repeats the
     * creation request.
     */
    private boolean galleryInitialized;

    /**
     * Отправляет запрос на распознавание лица FindFace.
     * @return Если FindFace распознал лицо, вернет ID лица FindFace, которое ему соответствует,
     * иначе вернет null.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @Nullable
    public String identifyPhoto(@Arg("imageData") @NotNull final String imageDataBase64) throws IOException {
        try {
            // The Base64 text is turned into bytes with the charset from RestoSetupService before
            // being decoded into the raw image.
            final byte[] imageData = Base64.decodeBase64(imageDataBase64.getBytes(RestoSetupService.BASE64_CHARSET));
            tryCreateGallery();
            // These settings supply the identification threshold, which goes into the query
            // string, so the path becomes identify/?threshold= followed by that setting.
            final IikoCard51DepartmentSettings iikoCard5Settings = getCurrentDepartmentIikoCard5Settings();

            //Отправляем запрос на identify
            final HttpPost postMethod = createDefaultPost("identify/?threshold=" + iikoCard5Settings.getFindFaceIdentificationThreshold());
            final MultipartEntity entity = new MultipartEntity();
            entity.addPart("photo", new ByteArrayBody(imageData, "image/jpeg", "img.jpg"));
            postMethod.setEntity(entity);
            // The request goes out on the shared client, which applies the connection and socket
            // timeouts set in getHttpClient.
            final HttpResponse response = getHttpClient().execute(postMethod);

            //Обрабатываем результат
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final HttpEntity resultEntity = response.getEntity();
                String result = EntityUtils.toString(resultEntity);

                JsonParser parser = new JsonParser();
                final JsonObject resultJson = parser.parse(result).getAsJsonObject();
                JsonObject jsonResult = resultJson.getAsJsonObject("results");

                // The results object is scanned entry by entry, and the first element of the first
                // non-empty array is used. For {"results":{"k":[{"face":{"id":"7"}}]}} the method
                // returns "7". Entries that are not arrays are skipped.
                final Set<Map.Entry<String, JsonElement>> resultsSet = jsonResult.entrySet();
                for (Map.Entry<String, JsonElement> entry : resultsSet) {
                    if (entry.getValue().isJsonArray()) {
                        JsonArray foundProfiles = entry.getValue().getAsJsonArray();
                        if (foundProfiles.size() > 0)
                            return foundProfiles.get(0).getAsJsonObject().getAsJsonObject("face").get("id").getAsString();
                    }
                }
            } else {
                EntityUtils.consume(response.getEntity());
            }
        } catch (IllegalStateException e) {
            // The broken client is dropped before rethrowing, so getHttpClient builds a new one on
            // the next call.
            LOG.error.format(e, "HttpClient was in incorrect state: ");
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            httpClient = null;
            throw e;
        }
        // Reached for a non-200 status or when no array in results holds a profile.
        return null;
    }

    /**
     * Отправляет фото гостя на FindFace.
     * @return ID лица FindFace, созданного для гостя.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @Nullable
    public String registerGuestPhoto(@Arg("imageData") @NotNull final String imageDataBase64) throws IOException {
        try {
            final byte[] imageData = Base64.decodeBase64(imageDataBase64.getBytes(RestoSetupService.BASE64_CHARSET));
            tryCreateGallery();
            // The same folder setting names the gallery created in tryCreateGallery and the
            // gallery the face is added to.
            final String folder = getCurrentDepartmentIikoCard5Settings().getFindFaceFolder();

            //Отправляем фото гостя в галерею
            final HttpPost postMethod = createDefaultPost("face/?galleries=" + folder);
            final MultipartEntity entity = new MultipartEntity();
            entity.addPart("photo", new ByteArrayBody(imageData, "image/jpeg", "img.jpg"));
            postMethod.setEntity(entity);
            HttpResponse response = getHttpClient().execute(postMethod);

            //Обрабатываем результат
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final HttpEntity resultEntity = response.getEntity();
                String result = EntityUtils.toString(resultEntity);
                JsonParser parser = new JsonParser();
                final JsonObject resultJson = parser.parse(result).getAsJsonObject();
                // Here results is an array rather than an object, and the id of its first element
                // is returned. For example, {"results":[{"id":"9"}]} gives "9", while an empty
                // array or a non-200 status gives null.
                final JsonArray foundProfiles = resultJson.getAsJsonArray("results");
                if (foundProfiles.size() > 0)
                    return foundProfiles.get(0).getAsJsonObject().get("id").getAsString();
            } else {
                EntityUtils.consume(response.getEntity());
            }
        } catch (IllegalStateException e) {
            LOG.error.format(e, "HttpClient was in incorrect state: ");
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            httpClient = null;
            throw e;
        }
        return null;
    }


    /** Создает пост-запрос (без тела) на указанный URL с заголовком авторизации; без токена бросает исключение. */
    private static HttpPost createDefaultPost(final String url) {
        // Settings are read anew for every request, so a changed token is picked up on the next
        // call. A null or empty token stops the request before any HTTP call.
        final String findFaceAuthenticationToken = getCurrentDepartmentIikoCard5Settings().getFindFaceAuthorizationToken();

        if (Strings.isNullOrEmpty(findFaceAuthenticationToken)) {
            throw RestoException.format("FindFace token is not set in iikoCard5 settings.");
        }

        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // The relative path is appended to the base URL with no separator added.
        final HttpPost postMethod = new HttpPost(properties.getFindFaceBaseUrl() + url);

        // Заполняем хедеры
        postMethod.addHeader("Authorization", "Token " + findFaceAuthenticationToken);
        return postMethod;
    }

    /** Создает в findFace галерею гостей, если прежде этого не сделано. */
    private void tryCreateGallery() throws IOException {
        // Once a gallery request has succeeded, later calls return here without any HTTP traffic.
        if (galleryInitialized) return;

        final HttpPost postMethod = createDefaultPost("galleries/" + getCurrentDepartmentIikoCard5Settings().getFindFaceFolder());
        final HttpResponse response = getHttpClient().execute(postMethod);

        // A failed creation is only logged; the caller goes on with its own request and the next
        // call tries again.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            EntityUtils.consume(response.getEntity());
            galleryInitialized = true;
        } else {
            LOG.error.format("Failed to create gallery at findFace: %s", EntityUtils.toString(response.getEntity()));
        }
    }

    private HttpClient getHttpClient() {
        if (httpClient == null) {
            final HttpParams params = new BasicHttpParams();
            // The same configured millisecond value limits both connecting and waiting for data.
            HttpConnectionParams.setConnectionTimeout(params, RestoServiceLocator.get(RestoProperties.class).getFindFaceConnectionTimeoutMs());
            HttpConnectionParams.setSoTimeout(params, RestoServiceLocator.get(RestoProperties.class).getFindFaceConnectionTimeoutMs());
            httpClient = RestoHttpClientUtil.newDefaultHttpClient(params);
        }
        return httpClient;
    }

    /** Возвращает настройки iikoCard5, соответствующие подразделению текущего сервера. */
    private static IikoCard51DepartmentSettings getCurrentDepartmentIikoCard5Settings() {
        // Expects exactly one non-deleted IikoCard51Settings, since getOnlyElement throws for none
        // or several, and picks its entry for this server's RMS department.
        return Iterables.getOnlyElement(RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(IikoCard51Settings.class))
                        .getDepartmentSpecific().get(RestoServiceLocator.get(EntityManager.class).getSingleton(ServerInstance.class).getRmsDepartment());
    }
}
