/*
 * Combines several X.509 trust managers into one that accepts a certificate chain as soon as any
 * one of them accepts it. The constructor takes parallel lists of names and managers, which must
 * be the same length because a manager's name is found by its index, only for log output. Both
 * check methods try the managers in list order and log each rejection at TRACE or DEBUG. If every
 * manager rejects the chain, they throw a new CertificateException that wraps the last rejection.
 * The accepted issuers are those of all managers, joined in list order.
 */
package resto.security.ssl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CompositeX509TrustManager implements X509TrustManager {
    public static final Logger LOG = Logger.getLogger(CompositeX509TrustManager.class);

    private final List<String> trustManagerNames;
    private final List<X509TrustManager> trustManagers;

    public CompositeX509TrustManager(@NotNull List<String> trustManagerNames, @NotNull List<X509TrustManager> trustManagers) {
        // Immutable copies keep each name paired with its manager even if the caller later changes
        // its lists. ImmutableList.copyOf throws NullPointerException on a null element.
        this.trustManagerNames = ImmutableList.copyOf(trustManagerNames);
        this.trustManagers = ImmutableList.copyOf(trustManagers);

        if (this.trustManagerNames.size() != this.trustManagers.size()) {
            throw new IllegalArgumentException(String.format(
                    "%d names expected but %d declared: %s", trustManagers.size(), trustManagerNames.size(), trustManagerNames));
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException lastException = null;
        // The first manager that accepts the chain ends the check, so later managers are not
        // consulted. With an empty list the loop never runs, and the method throws with a null
        // cause.
        for (int i = 0; i < trustManagers.size(); i++) {
            X509TrustManager trustManager = trustManagers.get(i);
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastException = e;
                logException(i, trustManager, chain, authType, e);
            }
        }
        throw new CertificateException(String.format(
                "Certificate chain is not trusted: %s: %s", X509CertificateUtil.formatChain(chain), lastException), lastException);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException lastException = null;
        for (int i = 0; i < trustManagers.size(); i++) {
            X509TrustManager trustManager = trustManagers.get(i);
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastException = e;
                logException(i, trustManager, chain, authType, e);
            }
        }
        // If every manager rejected the chain, lastException holds the rejection from the last
        // manager in the list.
        throw new CertificateException(String.format(
                "Certificate chain is not trusted: %s: %s", X509CertificateUtil.formatChain(chain), lastException), lastException);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        ImmutableList.Builder<X509Certificate> certificates = ImmutableList.builder();
        for (X509TrustManager trustManager : trustManagers) {
            // The varargs add appends each issuer of this manager, keeping manager order. For
            // example, managers with 3 and 2 issuers give a 5-element array.
            certificates.add(trustManager.getAcceptedIssuers());
        }
        return Iterables.toArray(certificates.build(), X509Certificate.class);
    }

    private void logException(int trustManagerIndex, X509TrustManager trustManager, X509Certificate[] chain, String authType, Exception e) {
        // At TRACE the exception is logged with its stack trace, and at DEBUG only a summary is
        // logged. At other levels nothing is formatted, so getAcceptedIssuers and chain formatting
        // are skipped.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("#%d '%s' trusts %d CAs but not this (%s): %s", trustManagerIndex, trustManagerNames.get(trustManagerIndex),
                    trustManager.getAcceptedIssuers().length, authType, X509CertificateUtil.formatChain(chain)), e);
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("#%d '%s' trusts %d CAs but not this (%s): %s(enable TRACE to see original stacktrace)", trustManagerIndex,
                    trustManagerNames.get(trustManagerIndex), trustManager.getAcceptedIssuers().length, authType, X509CertificateUtil.formatChain(chain)));
        }
    }
}
