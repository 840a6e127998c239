/*
 * Reads the server's settings for a runtime context. Later sources override earlier ones: the
 * defaults in every resto.properties on the classpath, the home's config/resto.properties, the
 * settings saved online in config/server.resto.properties, the context properties (servlet
 * context parameters) and at last the context's forced overrides.
 */
package resto;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

import resto.core.BaseSystemEnvironment;
import resto.server.RuntimeContext;
import resto.utils.PropertiesLoader;

public class BaseRestoEnvironment extends BaseSystemEnvironment {

    public static final String PROPERTIES_FILE_NAME = "resto.properties";
    public static final String SAVED_PROPERTIES_FILE_NAME = "server.resto.properties";

    /**
     * Name of the computer the server runs on.
     */
    @NotNull
    protected final String localhostName;

    public BaseRestoEnvironment(@NotNull RuntimeContext runtimeContext) {
        super(runtimeContext.getRestoServerHome(), loadProperties(runtimeContext));
        this.localhostName = findLocalhostName();
    }

    @NotNull
    private static Properties loadProperties(@NotNull RuntimeContext runtimeContext) {
        final String configDir = new File(runtimeContext.getRestoServerHome(), "config").getPath();
        final PropertiesLoader loader = new PropertiesLoader();
        loader.addReader(new PropertiesLoader.ClassesPropertyReader(PROPERTIES_FILE_NAME));
        for (String fileName : new String[]{PROPERTIES_FILE_NAME, SAVED_PROPERTIES_FILE_NAME}) {
            final PropertiesLoader.FilePropertiesReader fileReader = new PropertiesLoader.FilePropertiesReader(configDir, fileName);
            if (fileReader.canRead()) {
                loader.addReader(fileReader);
            }
        }
        loader.addReader(new PropertiesLoader.MapPropertyReader("context", runtimeContext.getContextProperties()));
        try {
            final Properties properties = loader.read(new Properties());
            runtimeContext.overrideProperties(properties);
            return properties;
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Can't read server properties from %s", configDir);
        }
    }

    @NotNull
    private static String findLocalhostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
