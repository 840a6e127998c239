/*
 * The server's raw settings: one shared Properties set holding the text of every setting, and the
 * server home directory they were read for. RestoProperties reads typed values from it and writes
 * online changes back into the same set.
 */
package resto.core;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseSystemEnvironment {

    @NotNull
    private final Properties properties;
    @NotNull
    private final String restoServerHome;

    public BaseSystemEnvironment(@NotNull String restoServerHome, @NotNull Properties properties) {
        this.restoServerHome = restoServerHome;
        this.properties = properties;
    }

    /**
     * The live set: changes made to it are seen by every later read.
     */
    @NotNull
    public Properties getProperties() {
        return properties;
    }

    public boolean isPropertySet(@NotNull String name) {
        return properties.getProperty(name) != null;
    }

    @Nullable
    public String getProperty(@NotNull String name) {
        return properties.getProperty(name);
    }

    @NotNull
    public String getRestoServerHome() {
        return restoServerHome;
    }
}
