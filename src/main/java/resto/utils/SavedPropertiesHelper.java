/*
 * Persists properties to a windows-1251 file by reading the existing file, overlaying new values
 * and rewriting the file whole. The public methods are synchronized on the class, so merges and
 * loads from threads in one JVM do not interleave.
 */
package resto.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public class SavedPropertiesHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Keys from properties win over those in the file, and keys found only in the file are kept.
     * If the file does not exist, the result holds just the given keys. stringPropertyNames skips
     * entries whose key or value is not a String.
     */
    public static synchronized void merge(@NotNull File file, @NotNull Properties properties) throws IOException {
        Properties newProperties = new Properties();
        loadPropertiesFromFile(file, newProperties);

        for (String propertyName : properties.stringPropertyNames()) {
            String property = properties.getProperty(propertyName);
            newProperties.setProperty(propertyName, property);
        }
        LOG.info("Write properties to file " + file + ": " + newProperties);
        write(file, newProperties);
        LOG.info("OK");
    }

    public static synchronized void loadPropertiesFromFile(@NotNull File file, @NotNull Properties properties) throws IOException {
        if (!file.exists()) {
            return;
        }

        try (InputStream stream = new FileInputStream(file);
             InputStreamReader reader = new InputStreamReader(stream, PropertiesLoader.PROPERTIES_ENCODING)) {
            properties.load(reader);
        }
    }

    private static void write(
            @NotNull File file,
            @NotNull Properties properties
    ) throws IOException {
        // Opening with append set to false truncates the file before writing, so the full merged
        // set must be passed here.
        try (OutputStream stream = new FileOutputStream(file, false)) {
            write(stream, properties);
        }
    }

    private static void write(
            @NotNull OutputStream stream,
            @NotNull Properties properties
    ) throws IOException {
        try (OutputStreamWriter writer = new OutputStreamWriter(stream, PropertiesLoader.PROPERTIES_ENCODING)) {
            properties.store(writer, "auto generated properties file");
        }
    }
}
