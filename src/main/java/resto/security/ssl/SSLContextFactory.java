/*
 * Builds an SSLContext whose key and trust managers are composites of the JVM default managers
 * plus, when the file exists, managers loaded from a JKS keystore under the Tomcat home. It can
 * install that context as the process-wide default. Spring injects the disable-ssl-trust-check
 * property, and initDefaultSSLContext passes it to newSSLContext, which then appends one more
 * trust manager. When the property is true, the default HTTPS hostname verifier is also replaced.
 * The property must be set before initialization, because isDisableSslTrustCheck rejects a null
 * value.
 */
package resto.security.ssl;

import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;

/**
 * Installs {@link #newSSLContext} as default SSLContext. It consists of following items:
 * <ul>
 *     <li>{@link CompositeX509KeyManager} with
 *         <ol>
 *             <li>default X.509 key manager</li>
 *             <li><code>$CATALINA_HOME$/conf/ssl/resto.jks</code> key manager</li>
 *         </ol>
 *     </li>
 *     <li>{@link CompositeX509TrustManager} with <strong>all available</strong> trust managers:
 *         <ol>
 *             <li>default X.509 trust manager</li>
 *             <li><code>$CATALINA_HOME$/conf/ssl/resto.jks</code></li>
 *         </ol>
 *     </li>
 * </ul>
 */
public class SSLContextFactory {
    private static final Logger LOG = Logger.getLogger(SSLContextFactory.class);

    /**
     * Boxed so that an unset property stays null instead of silently defaulting to false.
     */
    @Value("${disable-ssl-trust-check}")
    @Nullable
    private Boolean disableSslTrustCheck;

    /**
     * Installs {@link #newSSLContext} as default SSLContext.
     * @throws RuntimeException if ssl context can't be initialized
     */
    public void initDefaultSSLContext() throws RuntimeException {
        LOG.info("Installing custom composite SSLContext...");

        // After this call, SSLContext.getDefault() returns this context, including the one
        // returned by getSSLContext. If newSSLContext throws, the previous default stays in place.
        SSLContext.setDefault(newSSLContext(isDisableSslTrustCheck()));
        if (isDisableSslTrustCheck()) {
            String message = "disable-ssl-trust-check=true. Application will trust any certificate";
            // The exception is created only so the warning carries a stack trace showing where
            // trust checks were turned off.
            LOG.warn(message, new RuntimeException(message));
            // This runs only after the new context is installed, so a failed context build leaves
            // the hostname verifier unchanged.
            HttpsURLConnection.setDefaultHostnameVerifier(new NullHostnameVerifier());
        }

        LOG.info("Custom composite SSLContext successfully installed");
    }

    /**
     * Installs {@link #newSSLContext} as default SSLContext.
     * If it can't be initialized, the error is logged, but exception is not thrown.
     */
    public void tryInitDefaultSSLContext() {
        try {
            initDefaultSSLContext();
        } catch (RuntimeException e) {
            // Catches any RuntimeException, including a missing property reported by
            // isDisableSslTrustCheck, and leaves the earlier default context in place.
            LOG.error("Error occurred while initialization of ssl context", e);
        }
    }

    public SSLContext getSSLContext() {
            try {
                // Returns this factory's context only if initDefaultSSLContext succeeded earlier;
                // otherwise it returns whatever default the JVM holds.
                return SSLContext.getDefault();
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
    }
    /**
     * Constructs right {@link SSLContext} which consists of following items:
     * <ul>
     *     <li>{@link CompositeX509KeyManager} with
     *         <ol>
     *             <li>default X.509 key manager</li>
     *             <li><code>$CATALINA_HOME$/conf/ssl/resto.jks</code> key manager</li>
     *         </ol>
     *     </li>
     *     <li>{@link CompositeX509TrustManager} with <strong>all available</strong> trust managers:
     *         <ol>
     *             <li>default X.509 trust manager</li>
     *             <li><code>$CATALINA_HOME$/conf/ssl/resto.jks</code></li>
     *         </ol>
     *     </li>
     * </ul>
     */
    @NotNull
    public static SSLContext newSSLContext(boolean disableSslTrustCheck) {
        // The same password loads the keystore file and unlocks its private keys.
        final char[] TOMCAT_KEYSTORE_PASSWORD = "<tomcat-keystore-password>".toCharArray();
        @Nullable SSLContext context = null;
        try {
            String catalinaHome = System.getProperty("catalina.home");
            if (catalinaHome == null) {
                // This relative path is resolved against the process working directory.
                catalinaHome = "../Installer/Resources/TomcatConfig/dev";
                LOG.warn(String.format("Cannot determine catalina.home. Using fallback guess: %s", catalinaHome));
            }

            String defaultKeyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            String defaultTrustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            List<X509KeyManager> internalKeyManagers = new ArrayList<>();
            List<X509TrustManager> internalTrustManagers = new ArrayList<>();
            List<String> trustManagersNames = new ArrayList<>();

            // A null keystore makes the factories fall back to the JVM default key and trust
            // material. This pair is added first, so it is tried before the Tomcat keystore.
            internalKeyManagers.add(newKeyManager(defaultKeyManagerAlgorithm, null, null));
            internalTrustManagers.add(newTrustManager(defaultTrustManagerAlgorithm, null));
            // Names must stay in step with internalTrustManagers, since CompositeX509TrustManager
            // rejects lists of different lengths.
            trustManagersNames.add("default");

            File tomcatKeystoreFile = new File(catalinaHome, "conf/ssl/resto.jks");
            if (tomcatKeystoreFile.exists()) {
                // Try-with-resources closes the stream. A failed load, such as a wrong password or
                // a corrupt file, escapes and is wrapped as a RuntimeException below.
                try (InputStream tomcatKeystoreStream = new FileInputStream(tomcatKeystoreFile)) {
                    KeyStore tomcatKeystore = KeyStore.getInstance("JKS");
                    tomcatKeystore.load(tomcatKeystoreStream, TOMCAT_KEYSTORE_PASSWORD);

                    internalKeyManagers.add(newKeyManager(defaultKeyManagerAlgorithm, tomcatKeystore, TOMCAT_KEYSTORE_PASSWORD));
                    internalTrustManagers.add(newTrustManager(defaultTrustManagerAlgorithm, tomcatKeystore));
                    trustManagersNames.add("resto.jks");
                }
            } else {
                LOG.warn(String.format("Tomcat keystore %s doesn't exists. Using only default keystore...", tomcatKeystoreFile));
            }

            // Appended last, so it is reached only after the default and keystore managers have
            // rejected a chain.
            if (disableSslTrustCheck) {
                internalTrustManagers.add(new NullX509TrustManager());
                trustManagersNames.add("disable-ssl-trust-check");
            }

            KeyManager[] keyManagers = { new CompositeX509KeyManager(internalKeyManagers) };
            TrustManager[] trustManagers = { new CompositeX509TrustManager(trustManagersNames, internalTrustManagers) };

            context = SSLContext.getInstance("SSL");
            // A null SecureRandom makes the context use the platform default source.
            context.init(keyManagers, trustManagers, null);
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, while checked keystore and factory
            // exceptions are wrapped, so callers only ever see RuntimeException.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Non-null here, because any failure before this point has already thrown.
        return context;
    }

    @Nullable
    private static X509KeyManager newKeyManager(String algorithm,
                                                @Nullable KeyStore keyStore,
                                                @Nullable char[] privateKeyPassword)
        throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException
    {
        if (keyStore != null && privateKeyPassword == null) {
            // Keys of a keystore can't be used without a password
            return null;
        }

        KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
        factory.init(keyStore, privateKeyPassword);
        // Picks the first X509KeyManager among the factory's managers, or null if it has none.
        return Iterables.getFirst(Iterables.filter(Arrays.asList(factory.getKeyManagers()), X509KeyManager.class), null);
    }

    @Nullable
    private static X509TrustManager newTrustManager(String algorithm, @Nullable KeyStore keyStore)
        throws NoSuchAlgorithmException, KeyStoreException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
        factory.init(keyStore);
        // Picks the first X509TrustManager produced by the factory, or null if it has none.
        return Iterables.getFirst(Iterables.filter(Arrays.asList(factory.getTrustManagers()), X509TrustManager.class), null);
    }

    public boolean isDisableSslTrustCheck() {
        // Throws NullPointerException with this message when the property was never injected or
        // set.
        return Objects.requireNonNull(disableSslTrustCheck, "SSLContextFactory is not initialized: missing property disable-ssl-trust-check");
    }

    @Nullable
    public Boolean getDisableSslTrustCheck() {
        // Returns the raw value, which may be null, without the check done by
        // isDisableSslTrustCheck.
        return disableSslTrustCheck;
    }

    public void setDisableSslTrustCheck(@Nullable Boolean disableSslTrustCheck) {
        this.disableSslTrustCheck = disableSslTrustCheck;
    }
}
