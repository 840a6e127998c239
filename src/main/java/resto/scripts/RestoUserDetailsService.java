/*
 * Password hashes that override the ones saved with the users: first the htpasswd file named in
 * the settings (auth-passwords-htpasswd-*), lines "login:hash"; then the hashes the UOC cloud
 * service sends (auth-passwords-uoc-override-enabled), kept in data/uocOverriddenPasswords.properties
 * under the server home. Without an override a user's saved hash stays in force.
 */
package resto.scripts;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.utils.HashUtils;
import resto.utils.PropertiesLoader;
import resto.utils.SavedPropertiesHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Stateless apart from the uocPasswords cache, which is read and replaced only inside synchronized
 * methods; overrideSavedPasswordHash reaches that cache through the synchronized getUocPasswords.
 */
public final class RestoUserDetailsService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Relative to the server home; getUocPasswordsFile resolves it there.
     */
    private static final String UOC_PASSWORDS_FILE = "data/uocOverriddenPasswords.properties";

    /**
     * Null until read from the file (or saved).
     */
    @Nullable
    private static Map<String, String> uocPasswords;

    private RestoUserDetailsService() {
    }

    /**
     * The overriding hash of the login, else the saved one.
     */
    @Nullable
    public static String overrideSavedPasswordHash(@Nullable String login, @Nullable String savedPasswordHash) {
        // A null or empty login skips both sources and returns the saved hash as given, null
        // included.
        if (StringUtils.isEmpty(login)) {
            return savedPasswordHash;
        }
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // The htpasswd file is read again from disk on each call, so edits apply at the next
        // login, and it wins over UOC: if both sources hold "admin", the htpasswd hash is
        // returned.
        if (properties.isAuthPasswordsHtpasswdEnabled()) {
            final String htpasswdHash = readHtpasswd(properties.getAuthPasswordsHtpasswdPath()).get(login);
            if (htpasswdHash != null) {
                return htpasswdHash;
            }
        }
        if (properties.isAuthPasswordsUocOverrideEnabled()) {
            final String uocHash = getUocPasswords().get(login);
            if (uocHash != null) {
                return uocHash;
            }
        }
        return savedPasswordHash;
    }

    @NotNull
    private static Map<String, String> readHtpasswd(@NotNull String path) {
        try {
            // An unreadable htpasswd file is not treated as an empty one: readHtpasswd throws a
            // RestoException instead of falling back to the saved hash.
            final List<String> lines = Files.readAllLines(new File(path).toPath(), Charset.forName(PropertiesLoader.PROPERTIES_ENCODING));
            final Map<String, String> result = new HashMap<>();
            for (String line : lines) {
                final String trimmed = line.trim();
                final int colon = trimmed.indexOf(':');
                // Only the first colon splits the line, so a hash may itself contain colons;
                // "bob:x:y" maps bob to "x:y". Comment lines and lines such as ":x" (colon at 0)
                // or with no colon are skipped, and a later line for the same login replaces an
                // earlier one.
                if (!trimmed.startsWith("#") && colon > 0) {
                    result.put(trimmed.substring(0, colon), trimmed.substring(colon + 1));
                }
            }
            return result;
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Can't read htpasswd file %s", path);
        }
    }

    @NotNull
    public static synchronized Map<String, String> getUocOverriddenPasswordsCopy() {
        // A copy, so callers can change it without touching the shared cache.
        return new HashMap<>(getUocPasswords());
    }

    /**
     * Replaces the stored UOC password hashes.
     */
    public static synchronized void saveUocOverriddenPasswords(@NotNull Map<String, String> passwords) throws IOException {
        final Properties properties = new Properties();
        properties.putAll(passwords);
        // The file is rewritten in full. The cache below is replaced only after store succeeds, so
        // a failed write keeps the previous hashes in memory.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(getUocPasswordsFile().toPath()),
                PropertiesLoader.PROPERTIES_ENCODING)) {
            properties.store(writer, null);
        }
        // Copied so later changes to the caller's map do not reach the cache.
        uocPasswords = new HashMap<>(passwords);
        LOG.info.format("Saved %d password hashes overridden by UOC", passwords.size());
    }

    /**
     * SHA-1 of the stored UOC password hashes (sorted "login:hash" lines); null when none were ever
     * stored or they can't be read.
     */
    @Nullable
    public static synchronized String getUocOverriddenPasswordsHash() {
        // Tells "never stored" apart from a stored empty set: once saved, even with no entries, a
        // hash of the empty join is returned.
        if (uocPasswords == null && !getUocPasswordsFile().exists()) {
            return null;
        }
        // Sorting by login makes the digest independent of HashMap order; {b=2, a=1} always yields
        // the text "a:1\nb:2".
        final Map<String, String> sorted = new TreeMap<>(getUocPasswords());
        return HashUtils.sha1Hash(sorted.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue())
                .collect(Collectors.joining("\n")));
    }

    @NotNull
    private static synchronized Map<String, String> getUocPasswords() {
        // Loaded lazily once. On a read error the empty map is returned but not cached, so the
        // next call tries the file again.
        if (uocPasswords == null) {
            final Properties properties = new Properties();
            try {
                SavedPropertiesHelper.loadPropertiesFromFile(getUocPasswordsFile(), properties);
            } catch (IOException e) {
                LOG.warn.format(e, "Can't read password hashes overridden by UOC");
                return Collections.emptyMap();
            }
            final Map<String, String> loaded = new HashMap<>();
            // Copies the loaded properties into a plain String map.
            properties.stringPropertyNames().forEach(name -> loaded.put(name, properties.getProperty(name)));
            uocPasswords = loaded;
        }
        return uocPasswords;
    }

    @NotNull
    private static File getUocPasswordsFile() {
        final SystemEnvironment environment = RestoServiceLocator.get(SystemEnvironment.class);
        // Makes sure the data directory exists before any read or write of the file.
        environment.makeRestoHomeDir("data");
        return environment.getRestoHomeFile(UOC_PASSWORDS_FILE);
    }
}
