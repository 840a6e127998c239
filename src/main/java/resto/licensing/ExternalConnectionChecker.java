/*
 * Tells whether this server may exchange data with the external cloud services (the cloud
 * service and the transport service): a developer sandbox installation must not.
 */
package resto.licensing;

import resto.RestoException;

public final class ExternalConnectionChecker {

    private ExternalConnectionChecker() {
    }

    public static boolean canWorkWithIikoBiz() {
        return !LicenseService.isDeveloperSandboxMode();
    }

    public static void assertWorkWithIikoBiz() {
        if (!canWorkWithIikoBiz()) {
            throw RestoException.format("Exchange with the cloud service is not allowed in developer sandbox mode");
        }
    }

    public static boolean canWorkWithIikoTransport() {
        return !LicenseService.isDeveloperSandboxMode();
    }

    public static void assertWorkWithIikoTransport() {
        if (!canWorkWithIikoTransport()) {
            throw RestoException.format("Exchange with the transport service is not allowed in developer sandbox mode");
        }
    }
}
