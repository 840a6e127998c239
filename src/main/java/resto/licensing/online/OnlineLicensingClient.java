/*
 * Fetches a license from an online licensing service and then, if the service's answer names a
 * follow-up endpoint, posts the distinct taxpayer ids from recent close-session events to it.
 * fetchLicense runs fetchLicenseImpl first, and its parsed OnlineLicensingResponse supplies the
 * follow-up URL and search period that sendJurPersonInfo uses. Both requests share the query
 * parameters built by createUriBuilder. Both run through one static HTTP client while holding
 * LOCK, so exchanges from different threads happen one at a time. Connection, HTTP and parse
 * failures of the fetch come back as a response with CANNOT_CONNECT or INTERNAL_ERROR status, and
 * the follow-up only logs its errors.
 */
package resto.licensing.online;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXB;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.DbVendorVersion;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.index.IntervalCriteria;
import resto.licensing.License;
import resto.licensing.LicenseStatus;
import resto.licensing.TaxpayerIdContainerDto;
import resto.localization.RestoMessageSourceAccessor;
import resto.rpc.RPCHeaders;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.DateUtils;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class OnlineLicensingClient {
    public static final RestoLogger LOG = RestoLogger.getLogger(OnlineLicensingClient.class);

    /**
     * Built once by the static initializer; every execute and every response read below happens
     * inside synchronized (LOCK).
     */
    @GuardedBy("LOCK")
    private static final HttpClient HTTP_CLIENT;

    private static final Object LOCK = new Object();

    /**
     * Days to look back for close-session events when the service sends no jurPersonSearchPeriod.
     */
    private static final int JUR_PERSON_SEARCH_INTERVAL = 30;

    /**
     * sendJurPersonInfo always runs, even after a failed fetch, but the error responses built in
     * fetchLicenseImpl have no jurPersonServiceUrl, so it then returns at once. It catches its own
     * I/O and runtime errors, so the fetched result is returned unchanged.
     */
    public static OnlineLicensingResponse fetchLicense(@NotNull String serviceUrl, @NotNull String crmId, @NotNull String hwId, @Nullable String requestToken, @NotNull LicenseStatus licenseStatus) {
        OnlineLicensingResponse result = fetchLicenseImpl(serviceUrl, crmId, hwId, requestToken, licenseStatus);
        sendJurPersonInfo(crmId, hwId, licenseStatus, result);
        return result;
    }

    static {
        // Custom scheme on port 443 that trusts only the certificates from the bundled licensing keystore
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // The registry holds only this "licensing" scheme on port 443, so service URLs must use
        // that scheme to be routed through this socket factory.
        schemeRegistry.register(new Scheme("licensing", 443, new SSLSocketFactory(loadLicensingSslContext())));

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(schemeRegistry);

        HttpParams params = new BasicHttpParams();
        params.setParameter("http.protocol.content-charset", "UTF-8");

        RestoProperties props = RestoServiceLocator.get(RestoProperties.class);
        // Timeouts are read from RestoProperties during class initialization, so the service
        // locator must already provide RestoProperties when this class is first used.
        HttpConnectionParams.setConnectionTimeout(params, props.getLicenseFetchConnectTimeout());
        HttpConnectionParams.setSoTimeout(params, props.getLicenseFetchReadTimeout());
        RestoHttpClientUtil.trySetDefaultTimeouts(params);

        synchronized (LOCK) {
            HTTP_CLIENT = new DefaultHttpClient(connectionManager, params);
        }
    }

    /**
     * Builds a TLS context from the bundled JKS with trust managers only. Any failure, including a
     * missing resource, is rethrown through RestoException.rethrow, which makes the static
     * initializer and so the whole class unusable.
     */
    private static SSLContext loadLicensingSslContext() {

        try (InputStream keystoreStream = OnlineLicensingClient.class.getResourceAsStream("/resto/licensing/online/licensing.jks")) {
            // getResourceAsStream returns null for an absent resource; this turns that into an
            // exception with a clear message, which the catch below rethrows.
            Objects.requireNonNull(keystoreStream, "Licensing keystore not found");

            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(keystoreStream, "<keystore-password>".toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so the client presents no certificate; a null
            // SecureRandom lets the provider choose its default.
            sslContext.init(null, tmf.getTrustManagers(), null);

            return sslContext;
        } catch (Exception ex) {
            throw RestoException.rethrow(ex);
        }
    }

    /**
     * Adds the parameters both services receive: the ids, the application version, the license
     * status and version, the JVM's os.* properties and the database vendor.
     */
    @NotNull
    private static UriBuilder createUriBuilder(@NotNull String serviceUrl, @NotNull String crmId, @NotNull String hwId, @NotNull LicenseStatus licenseStatus) {
        String version = Version.getCurrentVersion().getLongDescription();

        UriBuilder result = UriBuilder.fromPath(serviceUrl).
                queryParam("crmId", crmId).
                queryParam("hwId", hwId).
                queryParam("version", version).
                queryParam("license.status", licenseStatus).
                queryParam("license.version", License.getCurrentVersion()).
                queryParam("os.arch", System.getProperty("os.arch")).
                queryParam("os.name", System.getProperty("os.name")).
                queryParam("os.version", System.getProperty("os.version")).
                queryParam("db.vendor", RestoServiceLocator.get(RestoProperties.class).getDbVendor().getName());

        // A blank vendor version is left out entirely rather than sent as an empty parameter.
        String dbVendorVersion = DbVendorVersion.getSafe();
        if (StringUtils.isNotBlank(dbVendorVersion)) {
            result.queryParam("db.vendor.version", dbVendorVersion);
        }
        return result;
    }

    /**
     * The license request adds requestToken only when it is non-blank, and always adds brand after
     * it.
     */
    @NotNull
    private static URI buildLicenseServiceUri(@NotNull String licenseServiceUrl,
                                                     @NotNull String crmId, @NotNull String hwId,
                                                     @NotNull LicenseStatus licenseStatus, @Nullable String requestToken) {
        UriBuilder result = createUriBuilder(licenseServiceUrl, crmId, hwId, licenseStatus);

        if (StringUtils.isNotBlank(requestToken)) {
            result.queryParam("requestToken", requestToken);
        }
        result.queryParam("brand", BrandInfo.BRAND);

        return result.build();
    }

    /**
     * Carries only the common parameters, with no token or brand; sendJurPersonInfo appends
     * type=json to this URI.
     */
    @NotNull
    private static URI buildJurPersonServiceUri(@NotNull String jurPersonServiceUrl,
                                                @NotNull String crmId, @NotNull String hwId,
                                                @NotNull LicenseStatus licenseStatus) {
        return createUriBuilder(jurPersonServiceUrl, crmId, hwId, licenseStatus).build();
    }

    /**
     * Sends a GET with Accept-Language set to the default locale's language and reads the body as
     * UTF-8. A non-200 status becomes INTERNAL_ERROR with the status line as its message, and a
     * 200 body is unmarshalled by JAXB. ConnectException is caught before IOException because it
     * is a subclass; a refused connection is therefore logged only at debug level.
     */
    public static OnlineLicensingResponse fetchLicenseImpl(@NotNull String licenseServiceUrl, @NotNull String crmId, @NotNull String hwId, @Nullable String requestToken, @NotNull LicenseStatus licenseStatus) {
        URI uri = buildLicenseServiceUri(licenseServiceUrl, crmId, hwId, licenseStatus, requestToken);
        HttpUriRequest httpUriRequest = new HttpGet(uri);
        RestoMessageSourceAccessor accessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
        String language = accessor.getDefaultLocale().getLanguage();
        httpUriRequest.setHeader("Accept-Language", language);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Executing request: %s with Accept-Language: %s", uri, language));
        }

        // Declared outside the try so the RuntimeException handler can log the raw body that
        // failed to parse; it is still null if the failure happened before the body was read.
        String serviceResponse = null;
        try {
            final int httpStatusCode;
            final String httpStatusLine;

            synchronized (LOCK) {
                HttpResponse response = HTTP_CLIENT.execute(httpUriRequest);
                httpStatusCode = response.getStatusLine().getStatusCode();
                httpStatusLine = response.getStatusLine().toString();

                serviceResponse = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
                // Drop anything the server sent before the XML prolog
                int xmlPos = serviceResponse.indexOf("<?xml");
                // For example, a body "ab<?xml ..." gives xmlPos 2 and loses its first two
                // characters. A value of 0 means the body already starts with the prolog, and -1
                // (no prolog) leaves the body unchanged for JAXB to parse as it is.
                if (xmlPos > 0) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format("Ignoring junk %d chars before xml: %s", xmlPos, serviceResponse.substring(0, xmlPos)));
                    }
                    serviceResponse = serviceResponse.substring(xmlPos);
                }
                // Closing the content stream lets HttpClient release the pooled connection; it is
                // done inside the lock, after the body has been read.
                response.getEntity().getContent().close();
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Online licensing server response (http %s): %s", httpStatusLine, serviceResponse));
            }

            // A non-200 body is logged but never parsed, even if it is XML.
            if (httpStatusCode != HttpStatus.SC_OK) {
                LOG.error.format("Error connecting to online license server: http status %s, response:%n%s", httpStatusLine, serviceResponse);
                return new OnlineLicensingResponse(OnlineLicensingStatus.INTERNAL_ERROR, httpStatusLine);
            } else {
                // JAXB.unmarshal reports malformed XML as DataBindingException, a
                // RuntimeException, which the last catch turns into INTERNAL_ERROR.
                return JAXB.unmarshal(new StringReader(serviceResponse), OnlineLicensingResponse.class);
            }
        } catch (ConnectException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Cannot connect to online licensing server", e);
            }
            return new OnlineLicensingResponse(OnlineLicensingStatus.CANNOT_CONNECT, e.getLocalizedMessage());
        } catch (IOException e) {
            LOG.error.format(e, "Failed to fetch license from online licensing server");
            return new OnlineLicensingResponse(OnlineLicensingStatus.CANNOT_CONNECT, e.getLocalizedMessage());
        } catch (RuntimeException e) {
            LOG.error.format(e, "Error parsing online license server response: %s", serviceResponse);
            return new OnlineLicensingResponse(OnlineLicensingStatus.INTERNAL_ERROR, null);
        }
    }

    /**
     * Posts JSON to the URL taken from the fetch result. When the data builder returns null, the
     * request is built but never executed. All I/O and runtime errors are logged with the
     * correlation id and never thrown.
     */
    private static void sendJurPersonInfo(@NotNull String crmId, @NotNull String hwId, @NotNull LicenseStatus licenseStatus, @NotNull OnlineLicensingResponse result) {
        String jurPersonServiceUrl = result.getJurPersonServiceUrl();
        if (jurPersonServiceUrl == null) {
            LOG.info("Will not send jurPersonInfo, because online license service did not provide jurPersonUrl.");
            return;
        }
        // Reuses the current request token as the correlation id so the log lines match the
        // caller's request; otherwise a fresh Guid is used.
        String correlationId = MdcUtils.getRequestToken() == null ? Guid.next().format() : MdcUtils.getRequestToken();

        try {
            URI uri = buildJurPersonServiceUri(jurPersonServiceUrl, crmId, hwId, licenseStatus);
            HttpPost httpUriRequest = new HttpPost(UriBuilder.fromUri(uri).
                    queryParam("type", "json").build());
            httpUriRequest.setHeader(new BasicHeader(RPCHeaders.CORRELATION_ID.getName(), correlationId));
            // For example, a null period gives 30, so events after today minus 30 days are
            // searched.
            int period = result.getJurPersonSearchPeriod() == null ? JUR_PERSON_SEARCH_INTERVAL : result.getJurPersonSearchPeriod();
            String json = buildTaxpayerIdReasonCodeFromCseNullable(period);
            if (json == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("There is no jurPersonInfo to send.");
                }
                return;
            }
            // This StringEntity constructor declares UnsupportedEncodingException. That catch must
            // stay ahead of the IOException catch because it is a subclass.
            httpUriRequest.setEntity(new StringEntity(json, "application/json", "UTF-8"));
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Sending jurPersonInfo to online license server: %s, jurPersonSearchPeriod: %d, licenseCorrelationId=[%s]", jurPersonServiceUrl, period, correlationId));
            }

            synchronized (LOCK) {
                HttpResponse response = HTTP_CLIENT.execute(httpUriRequest);
                final int httpStatusCode = response.getStatusLine().getStatusCode();
                final String httpStatusLine = response.getStatusLine().toString();
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("licenceCorrelationId: [%s]. Online licensing server response (http %s).", correlationId, httpStatusLine));
                }
                // A non-200 status is only logged; the body is not read.
                if (httpStatusCode != HttpStatus.SC_OK) {
                    LOG.error(String.format("licenceCorrelationId: [%s]. Error connecting to online license server: http status %s", correlationId, httpStatusLine));
                }
                // Releases the connection back to the manager.
                response.getEntity().getContent().close();
            }

        } catch (UnsupportedEncodingException e) {
            LOG.error(String.format("licenceCorrelationId: [%s]. Cannot encode json for upload.", correlationId), e);
        } catch (IOException | RuntimeException e) {
            LOG.error(String.format("licenceCorrelationId: [%s]. Failed to send JurPersonInfo to online licensing server.", correlationId), e);
        }
    }

    /**
     * Returns null before the RuntimeManager reports started, so no database query runs then.
     * Otherwise it loads close-session events dated after today minus searchPeriod days inside a
     * Hibernate session. It also returns null when none of those events has a taxpayer id.
     */
    @Nullable
    private static String buildTaxpayerIdReasonCodeFromCseNullable(int searchPeriod) {
        if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) {
            return null;
        }
        Collection<CloseSessionEvent> closeSessionEvents = HibernateSession.exec(() -> {
            CloseSessionEventsDao dao = RestoServiceLocator.get(CloseSessionEventsDao.class);
            return dao.searchRange(IntervalCriteria.greaterThan(DateUtils.toDate(LocalDate.now().minusDays(searchPeriod))));
        });
        // Collecting into a set sends each id once; events A, A and null give {A}.
        Collection<String> taxPayerIds = closeSessionEvents.stream().filter(cse -> cse.getTaxpayerIdNumber() != null).
                map(cse -> Objects.requireNonNull(cse.getTaxpayerIdNumber())).collect(Collectors.toSet());
        if (taxPayerIds.isEmpty()) {
            return null;
        }
        Gson gson = new GsonBuilder().create();
        // The JSON carries the id set together with the period that was searched.
        return gson.toJson(new TaxpayerIdContainerDto(taxPayerIds, searchPeriod));
    }
}
