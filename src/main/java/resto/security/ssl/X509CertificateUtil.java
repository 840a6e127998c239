/*
 * Formats each certificate of a chain as one line with its subject, issuer and validity dates, for
 * trust-failure logs and exception messages.
 */
package resto.security.ssl;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class X509CertificateUtil {
    @NotNull
    public static List<String> formatChain(X509Certificate[] chain) {
        // %tF prints dates as year-month-day. The output keeps the chain's order, and a null array
        // throws NullPointerException.
        return Arrays.stream(chain)
            .map(x -> String.format("[%s] issued by [%s] valid from %tF to %tF",
                x.getSubjectDN(), x.getIssuerDN(), x.getNotBefore(), x.getNotAfter()))
            .collect(Collectors.toList());
    }
}
