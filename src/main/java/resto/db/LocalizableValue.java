/*
 * Holds a display text that can be a message resource id, a user-entered string, or both, and
 * resolves it to localized text on demand. Three fields carry the state: defaultResourceId is
 * fixed at construction and serves as the reset target, currentResourceId is looked up first, and
 * customValue is the literal text or the fallback. setCustomValue switches between custom text and
 * the default resource, and getValue resolves the text through the message source. Equality,
 * hashing and ordering use only the three stored fields and never the resolved text.
 */
package resto.db;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Comparator;
import java.util.Objects;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.MessageSourceAdapter;
import resto.localization.enums.LocalizableName;
import resto.utils.log4j.RestoLogger;

@DataClassEntityField
@JsonDeserialize(using = LocalizableValueDeserializer.class)
@XmlJavaTypeAdapter(LocalizableValueXmlAdapter.class)
public class LocalizableValue implements Comparable<LocalizableValue> {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Compares raw ids and custom text with nulls last and never looks messages up, so the order
     * does not change with locale. It uses the same three fields as equals, so for two instances
     * of the same class compareTo returns 0 exactly when equals holds.
     */
    public static final Comparator<LocalizableValue> LOCALE_NEUTRAL_COMPARATOR =
            Comparator.comparing(LocalizableValue::getDefaultResourceId, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(LocalizableValue::getCurrentResourceId, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(LocalizableValue::getCustomValue, Comparator.nullsLast(Comparator.naturalOrder()));

    @Updatable
    @Nullable
    private final String defaultResourceId;

    @Updatable
    @Nullable
    private String currentResourceId;

    @Updatable
    @Nullable
    private String customValue;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected LocalizableValue() {
        this((String) null, "");
    }

    public LocalizableValue(LocalizableValue value) {
        // All three fields are copied, so the copy keeps the source's default id and equals it.
        this.defaultResourceId = value.getDefaultResourceId();
        this.currentResourceId = value.getCurrentResourceId();
        this.customValue = value.getCustomValue();
    }

    public LocalizableValue(String translation) {
        this((String) null, translation);
    }

    public LocalizableValue(@Nullable LocalizedMessages resourceId, @Nullable String customValue) {
        this.defaultResourceId = resourceId != null ? resourceId.getResId() : null;
        this.currentResourceId = resourceId != null ?resourceId.getResId() : null;
        this.customValue = customValue;
    }

    public LocalizableValue(@NotNull LocalizedMessages resourceId) {
        this.defaultResourceId = resourceId.getResId();
        this.currentResourceId = resourceId.getResId();
        // The message is resolved once at construction and kept as customValue, which gives
        // getValue a fallback if the resource later cannot be found.
        this.customValue = LocalizationUtil.getMessage(resourceId);
    }

    public LocalizableValue(@Nullable String resourceId, @Nullable String customValue) {
        this.defaultResourceId = resourceId;
        this.currentResourceId = resourceId;
        this.customValue = customValue;
    }

    public LocalizableValue(@NotNull Enum<? extends LocalizableName> enumValue) {
        String enumNameResId = LocalizationUtil.getEnumNameResId(enumValue);
        this.defaultResourceId = enumNameResId;
        this.currentResourceId = enumNameResId;
        // Same scheme for enum constants: the resource id comes from getEnumNameResId and the
        // fallback text from getEnumName, both evaluated now.
        this.customValue = LocalizationUtil.getEnumName(enumValue);
    }

    /**
     * Устанавливает пользовательское значение имени.
     *
     * Если передан null, то идёт попытка сбросить значение на "дефолтное".
     * Если при этом defaultResourceId не задан, то выбрасывается Exception.
     */
    public void setCustomValue(@Nullable String value) {
        if (value == null) {
            if (defaultResourceId == null) {
                throw new IllegalArgumentException(String.format(
                        "Cannot reset name of '%s' to default: object has no default name", this.customValue));
            } else {
                // Resetting keeps the old customValue. After setCustomValue("Soup") then
                // setCustomValue(null) with default "X", getValue returns the message for "X", or
                // "Soup" if that message is missing.
                this.currentResourceId = defaultResourceId;
            }
        } else {
            // Clearing the current id is what makes getValue skip the resource lookup and return
            // this text.
            this.currentResourceId = null;
            this.customValue = value;
        }
    }

    /**
     * Получить значение объекта в виде локализованной строки
     */
    @NotNull
    public String getValue() {
        // The message source is fetched from the service locator on every call, including calls
        // made through toString.
        MessageSourceAdapter messageSourceAdapter =
                RestoServiceLocator.get(MessageSourceAdapter.class);

        // currentResourceId, customValue, defaultResourceId
        if (currentResourceId != null) {
            String value = messageSourceAdapter.tryGetMessage(currentResourceId);
            // A null from tryGetMessage is not final; resolution falls through to the custom text
            // and then to the default id.
            if (value != null) {
                return value;
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Localized message not found for resId '%s'. " +
                                    "Trying custom value '%s' and defaultResourceId %s",
                            currentResourceId, customValue, defaultResourceId));
                }
            }
        }
        if (customValue != null) {
            return customValue;
        }
        if (defaultResourceId != null) {
            String value = messageSourceAdapter.tryGetMessage(defaultResourceId);
            if (value != null) {
                return value;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Localized message not found for default resId '%s' and object has no custom name",
                            defaultResourceId));
                }
            }
        }
        // Reached only when every source is null or unresolved, so the result is never null.
        return "";
    }

    /**
     * Вернёт resId "изначального" ресурса
     */
    @Nullable
    public String getDefaultResourceId() {
        return defaultResourceId;
    }

    @Nullable
    public String getCurrentResourceId() {
        return currentResourceId;
    }

    @Nullable
    public String getCustomValue() {
        return customValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocalizableValue that = (LocalizableValue) o;

        return Objects.equals(this.defaultResourceId, that.defaultResourceId) &&
                Objects.equals(this.currentResourceId, that.currentResourceId) &&
                Objects.equals(this.customValue, that.customValue);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal values hash alike.
        int result = defaultResourceId != null ? defaultResourceId.hashCode() : 0;
        result = 31 * result + (currentResourceId != null ? currentResourceId.hashCode() : 0);
        result = 31 * result + (customValue != null ? customValue.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(@NotNull LocalizableValue that) {
        return LOCALE_NEUTRAL_COMPARATOR.compare(this, that);
    }

    @Override
    public String toString() {
        // Returns the resolved text, so printing a value performs a message lookup.
        return getValue();
    }
}
