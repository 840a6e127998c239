/*
 * Describes one mapping strategy: the entity class it applies to, the MappingIdentifier class used
 * for it, two flags, an optional id and a list of properties. MappingConfig collects these objects
 * from the Spring context and merges their properties by id.
 */
package resto.transfer.settings;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.PersistedEntity;
import resto.transfer.mappings.MappingIdentifier;

public class MappingStrategyConfig {
   private Class<? extends PersistedEntity> objectClass;
    private Class<? extends MappingIdentifier> strategyClass;
    /**
     * Both flags stay false unless their setters are called.
     */
    private boolean haveDefault = false;
    private boolean createIfNull = false;
    private String id;
    /**
     * Starts as an empty list, so getProperties returns a list even when setProperties is never
     * called.
     */
    private List<MappingProperty> properties = Lists.newArrayList();

    /**
     * Lets subclasses, or code that fills fields through setters, create an instance. Until
     * setObjectClass and setStrategyClass run, objectClass and strategyClass are null.
     */
    protected MappingStrategyConfig() {
    }

    public MappingStrategyConfig(@Nullable String id, @NotNull Class<? extends PersistedEntity> objectClass, @NotNull Class<? extends MappingIdentifier> strategyClass) {
        this.id = id;
        this.objectClass = objectClass;
        this.strategyClass = strategyClass;
    }

    @NotNull
    public Class<? extends PersistedEntity> getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(@NotNull Class<? extends PersistedEntity> objectClass) {
        this.objectClass = objectClass;
    }

    @NotNull
    public Class<? extends MappingIdentifier> getStrategyClass() {
        return strategyClass;
    }

    public void setStrategyClass(@NotNull Class<? extends MappingIdentifier> strategyClass) {
        this.strategyClass = strategyClass;
    }

    public boolean getHaveDefault() {
        return haveDefault;
    }

    public void setHaveDefault(boolean aHaveDefault) {
        this.haveDefault = aHaveDefault;
    }

    public boolean getCreateIfNull() {
        return createIfNull;
    }

    public void setCreateIfNull(boolean aCreateIfNull) {
        this.createIfNull = aCreateIfNull;
    }

    @SuppressWarnings("unchecked")
        @NotNull
    public List<MappingProperty> getProperties() {
        return properties;
    }

    /**
     * Keeps a reference to the given list, so changes made to it later also appear in
     * MappingConfig.getMappingProperties.
     */
    public void setProperties(@NotNull List<MappingProperty> properties) {
        this.properties = properties;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }
}
