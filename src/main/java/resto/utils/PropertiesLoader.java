/*
 * Collects java.util.Properties from an ordered list of sources: a map, every same-named resource
 * on the classpath, or a file in a directory. Callers add readers, then read merges each reader's
 * result into the given Properties in insertion order, so later readers override keys from earlier
 * ones. The stream-based readers share loadFromStream, which decodes text as windows-1251 and
 * always closes the stream.
 */
package resto.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

public class PropertiesLoader {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Used both here and by SavedPropertiesHelper, so files are read and written with the same
     * charset.
     */
    public static final String PROPERTIES_ENCODING = "windows-1251";

    /**
     * PropertiesLoader.read never consults canRead; any check is left to callers.
     */
    public interface PropertiesReader {
        boolean canRead();
        Properties read() throws IOException;

        /**
         * Возвращает дескриптор местоположения, используемый при логгировании
         * @return Дескриптор местоположения
         */
        String getLocationDescription();
    }

    public static class MapPropertyReader implements PropertiesReader {
        private final String name;
        private final Map<String, String> map;

        public MapPropertyReader(String name, Map<String, String> map) {
            this.name = name;
            this.map = map;
        }
        @Override
        public boolean canRead() {
            return true;
        }

        @Override
        public Properties read() throws IOException {
            LOG.debug(String.format("Loaded properties from %s: %s", name, map));
            Properties properties = new Properties();
            // Properties is a Hashtable, so a null key or value in the map makes putAll throw
            // NullPointerException.
            properties.putAll(map);
            return properties;
        }

        @Override
        public String getLocationDescription() {
            return name;
        }
    }

    public static class ClassesPropertyReader implements PropertiesReader {

        private final String fileName;

        public ClassesPropertyReader(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public boolean canRead() {
            // True when at least one resource with this name exists anywhere on the classpath; an
            // IOException from the lookup surfaces as a RestoException.
            return getResources().hasMoreElements();
        }

        private Enumeration<URL> getResources() {
            try {
                return PropertiesLoader.class.getClassLoader().getResources(fileName);
            } catch (IOException e) {
                throw RestoException.rethrow(e);
            }
        }

        @Override
        public Properties read() {
            final Properties combinedClassProperties = new Properties();
            try {
                final Enumeration<URL> resources = getResources();

                // Resources are merged in the order the class loader returns them, so a key in a
                // later resource overrides the same key from an earlier one.
                while (resources.hasMoreElements()) {
                    final URL url = resources.nextElement();

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Loading properties from %s", url));
                    }

                    final java.util.Properties singleClassProperties = new java.util.Properties();


                    loadFromStream(singleClassProperties, url.openStream());

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Loaded properties from %s: %s", url, new TreeMap(singleClassProperties)));
                    }

                    combinedClassProperties.putAll(singleClassProperties);
                }

                return combinedClassProperties;
            } catch (IOException e) {
                // Wrapping the error as a RestoException lets PropertiesLoader.read log this
                // reader's failure and go on with the next reader.
                throw RestoException.wrap(e).format("Can't read properties from classes, file name: %s", fileName);
            }
        }

        @Override
        public String getLocationDescription() {
            return "classes/" + fileName;
        }
    }

    public static class FilePropertiesReader implements PropertiesReader {
        private String fileName;
        private String baseDirectory;

        public FilePropertiesReader(String baseDirectory, String fileName) {
            this.fileName = fileName;
            this.baseDirectory = baseDirectory;
        }

        @Override
        public boolean canRead() {
            File file = getFile();
            return file.exists() && file.isFile() && file.canRead();
        }

        public File getFile() {
            return new File(baseDirectory, fileName);
        }

        @Override
        public Properties read() throws IOException {
            Properties p = new Properties();
            final File file = getFile();

            // A missing file raises FileNotFoundException, an IOException that
            // PropertiesLoader.read does not catch, so it aborts the remaining readers.
            loadFromStream(p, new FileInputStream(file));

            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Loaded properties from %s: %s", file, new TreeMap(p)));

            return p;
        }

        @Override
        public String getLocationDescription() {
            return getFile().getAbsolutePath();
        }
    }

    private final List<PropertiesReader> readers = new ArrayList<PropertiesReader>();

    public void addReader(PropertiesReader reader) {
        readers.add(reader);
    }

    /**
     * Mutates and returns the passed Properties. Only a RestoException is caught and logged per
     * reader; an IOException propagates to the caller and stops the loop.
     */
    public Properties read(Properties properties) throws IOException {
        for (PropertiesReader reader : readers) {
            try {
                LOG.info("Reading properties from " + reader.getLocationDescription());
                Properties p = reader.read();
                properties.putAll(p);
            } catch (RestoException e) {
                LOG.warn.format(e, "Can't read properties from %s", reader.getLocationDescription());
            }
        }
        return properties;
    }

    private static void loadFromStream(Properties p, InputStream stream) throws IOException {
        try {
            // Reading through a Reader with an explicit charset replaces the ISO-8859-1 decoding
            // that Properties.load applies to a raw InputStream.
            p.load(new InputStreamReader(stream, PROPERTIES_ENCODING));
        } finally {
            // A failure while closing is only logged, so it never masks an exception from load nor
            // fails a load that succeeded.
            try {
                stream.close();
            } catch (IOException e) {
                LOG.warn.format(e, "Error");
            }
        }
    }
}
