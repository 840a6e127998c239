/*
 * Settings kept for restoring access to the server in an emergency (e.g. the system
 * administrator's password hash), in the file config/emergency.properties under the server home.
 * Changes are kept in memory until saveProperties merges them into the file.
 */
package resto;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.utils.SavedPropertiesHelper;

public final class RestoEmergencyProperties {
    public static final String FILE_NAME = "emergency.properties";

    private static final RestoEmergencyProperties INSTANCE = new RestoEmergencyProperties();

    private final Properties changes = new Properties();

    private RestoEmergencyProperties() {
    }

    @NotNull
    public static RestoEmergencyProperties getInstance() {
        return INSTANCE;
    }

    public synchronized void setProperty(@NotNull String name, @NotNull String value) {
        changes.setProperty(name, value);
    }

    /**
     * The saved value, or the value set since the last save.
     */
    @Nullable
    public synchronized String getProperty(@NotNull String name) throws IOException {
        final String changed = changes.getProperty(name);
        if (changed != null) {
            return changed;
        }
        final Properties saved = new Properties();
        SavedPropertiesHelper.loadPropertiesFromFile(getFile(), saved);
        return saved.getProperty(name);
    }

    public synchronized void saveProperties() throws IOException {
        SavedPropertiesHelper.merge(getFile(), changes);
        changes.clear();
    }

    @NotNull
    private static File getFile() {
        final SystemEnvironment environment = RestoServiceLocator.get(SystemEnvironment.class);
        return new File(environment.makeRestoHomeDir("config"), FILE_NAME);
    }
}
