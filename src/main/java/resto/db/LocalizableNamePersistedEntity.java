/*
 * Base for persisted entities whose name is a LocalizableValue, so the name can come from a
 * message resource, an enum constant or a user-typed string. Constructors fill that value from
 * each source, getName resolves it to text, and the setters replace or edit it between updating()
 * and update() calls. defaultToString and indexEntitiesByName both work on the resolved text.
 */
package resto.db;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizedMessages;
import resto.localization.enums.LocalizableName;
import resto.utils.Named;
import resto.utils.log4j.RestoLogger;

@DataClass
public abstract class LocalizableNamePersistedEntity extends PersistedEntity implements Named {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @XmlElement
    @Updatable
    @NotNull
    @ConverterProperties(createSetter = false, createGetter = false, createField = false)
    @org.jetbrains.annotations.NotNull
    private LocalizableValue name;

    protected LocalizableNamePersistedEntity() {
        super();
        // The cast picks the String-based constructor, which leaves both resource ids null and the
        // custom text empty, so getName returns "" until a name is set.
        this.name = new LocalizableValue((String) null, "");
    }

    @SuppressWarnings("WeakerAccess")
    protected LocalizableNamePersistedEntity(@org.jetbrains.annotations.NotNull String name) {
        super();
        this.name = new LocalizableValue((String) null, name);
    }

    @SuppressWarnings("WeakerAccess")
    protected LocalizableNamePersistedEntity(@org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull String name) {
        super(id);
        // The single-String constructor also leaves both resource ids null, so this stores the
        // same state as the id-less name constructor.
        this.name = new LocalizableValue(name);
    }

    @SuppressWarnings("WeakerAccess")
    protected LocalizableNamePersistedEntity(@org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull LocalizedMessages name) {
        super(id);
        this.name = new LocalizableValue(name);
    }

    @SuppressWarnings("WeakerAccess")
    protected LocalizableNamePersistedEntity(@org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull LocalizableValue localizableName) {
        super(id);
        // Copies the argument rather than keeping it, and the copy takes the argument's current
        // resource id as both its default and its current id.
        this.name = new LocalizableValue(localizableName);
    }

    @SuppressWarnings("WeakerAccess")
    protected LocalizableNamePersistedEntity(Guid id,
            @org.jetbrains.annotations.NotNull Enum<? extends LocalizableName> enumValue) {
        super(id);
        this.name = new LocalizableValue(enumValue);
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name.getValue();
    }

    /**
     * @return Значение имени в виде, пригодном для локализации
     */
    @org.jetbrains.annotations.NotNull
    public LocalizableValue getNameLocalized() {
        return name;
    }

    /**
     * A non-null name replaces the custom text and clears the current resource id. A null name
     * resets to the default resource id and throws IllegalArgumentException when there is none, so
     * update() is not reached.
     */
    public void setNameLocal(@Nullable String name) {
        updating();
        this.name.setCustomValue(name);
        update();
    }

    public void setNameLocalized(@org.jetbrains.annotations.NotNull LocalizableValue name) {
        updating();
        // A fresh copy, so later edits to the passed value do not reach this entity.
        this.name = new LocalizableValue(name);
        update();
    }

    /**
     * Установить имя по ResId
     */
    public void setNameResourceId(@org.jetbrains.annotations.NotNull LocalizedMessages nameResourceId) {
        updating();
        this.name = new LocalizableValue(nameResourceId);
        update();
    }

    @Override
    public final String defaultToString() {
        String result = super.defaultToString();
        // Name resolution goes through a service lookup and a message source, and its runtime
        // failures are logged at trace level and shown as '(null)', so building the string form
        // does not throw.
        try {
            result += " '" + getName() + "'";
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
            if (LOG.isTraceEnabled())
                LOG.trace("Cannot get name for " + result, e);
            result += " '(null)'";
        }
        return result;
    }

    public static <T extends LocalizableNamePersistedEntity> ImmutableMap<String, T> indexEntitiesByName(Class<T> entityClass, EntityManager entityManager) {
        // Keys are resolved names, which are never null ("" at worst). Guava's uniqueIndex throws
        // IllegalArgumentException when two entities resolve to the same name, for example two
        // unnamed entities that are both keyed by "".
        return Maps.uniqueIndex(entityManager.getAll(entityClass), Named.FUNCTION_NAME);
    }
}
