/*
 * Persisted, root-cached entity holding one plugin's stored settings: a required plugin key, an
 * optional bound entity id, and an updatable version, display name and raw string value. It is
 * built either through the full constructor or empty through the no-argument one, and the class
 * offers only getters, no setters.
 */
package resto.front.plugins;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PluginSettings extends PersistedEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid pluginKey;

    /**
     * Optional reference, so it may be null.
     */
    @Nullable
    private Guid boundEntityId;

    @Updatable
    private int version;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String displayName;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String rawValue;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PluginSettings() {
    }

    public PluginSettings(@org.jetbrains.annotations.NotNull Guid pluginKey,
                          @Nullable Guid boundEntityId,
                          int version,
                          @org.jetbrains.annotations.NotNull String displayName,
                          @org.jetbrains.annotations.NotNull String rawValue) {
        // Values are stored exactly as passed, and the nullness annotations are not checked here.
        this.pluginKey = pluginKey;
        this.boundEntityId = boundEntityId;
        this.version = version;
        this.displayName = displayName;
        this.rawValue = rawValue;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getPluginKey() {
        return pluginKey;
    }

    @Nullable
    public Guid getBoundEntityId() {
        return boundEntityId;
    }

    public int getVersion() {
        return version;
    }

    @org.jetbrains.annotations.NotNull
    public String getDisplayName() {
        return displayName;
    }

    @org.jetbrains.annotations.NotNull
    public String getRawValue() {
        return rawValue;
    }
}
