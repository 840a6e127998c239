/*
 * Parses X.509 certificates from their PEM text (text before the BEGIN line is ignored) or bare
 * base64, and verifies that a certificate chains up to one of the trusted certificates through the
 * given intermediate ones (PKIX path building, offline: no revocation lookup).
 */
package resto.security.ssl;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class CertificateVerifier {

    private static final String PEM_BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_END = "-----END CERTIFICATE-----";

    private CertificateVerifier() {
    }

    /**
     * @throws RestoException if the text holds no readable certificate
     */
    @NotNull
    public static X509Certificate parseCertificate(@NotNull String certificateText) {
        String base64 = certificateText;
        final int begin = certificateText.indexOf(PEM_BEGIN);
        if (begin >= 0) {
            final int end = certificateText.indexOf(PEM_END, begin);
            if (end < 0) {
                throw RestoException.format("Certificate has no end line");
            }
            base64 = certificateText.substring(begin + PEM_BEGIN.length(), end);
        }
        try {
            final byte[] der = Base64.getMimeDecoder().decode(base64.trim());
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            throw RestoException.wrap(e).format("Cannot parse certificate");
        }
    }

    /**
     * Builds the certification path from the certificate to a trusted one.
     *
     * @throws RestoException if no valid path exists
     */
    @NotNull
    public static PKIXCertPathBuilderResult verifyCertificate(@NotNull X509Certificate certificate,
                                                              @NotNull Collection<X509Certificate> trustedCertificates,
                                                              @NotNull Collection<X509Certificate> intermediateCertificates) {
        try {
            Set<TrustAnchor> trustAnchors = new HashSet<>();
            for (X509Certificate trusted : trustedCertificates) {
                trustAnchors.add(new TrustAnchor(trusted, null));
            }

            X509CertSelector target = new X509CertSelector();
            target.setCertificate(certificate);

            List<X509Certificate> storeCertificates = new ArrayList<>(intermediateCertificates);
            storeCertificates.add(certificate);

            PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustAnchors, target);
            parameters.setRevocationEnabled(false);
            parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(storeCertificates)));

            return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
        } catch (GeneralSecurityException e) {
            throw RestoException.wrap(e).format("Certificate %s is not trusted", certificate.getSubjectX500Principal());
        }
    }
}
