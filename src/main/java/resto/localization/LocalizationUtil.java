/*
 * Turns localizable enum constants and LocalizedMessages keys into resource ids and looks up their
 * text through the MessageSourceAdapter. The adapter is fetched from RestoServiceLocator on every
 * call, so it must be registered before any lookup. Enum ids follow the form
 * TYPE_PROPERTY_CONSTANT, and PATTERN_ENUM_RESOURCE_IDS parses ids of that shape back into their
 * parts. getLocalizableValue reads an XMLValue and tries several text sources in a fixed order
 * before it gives up.
 */
package resto.localization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.intellij.lang.annotations.Subst;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.upgrade.XMLValue;
import resto.localization.enums.LocalizableDescription;
import resto.localization.enums.LocalizableEnum;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizableShortName;
import resto.utils.Functions;

public class LocalizationUtil {

    /**
     * Maps each marker interface to its property name. Insertion order is kept, so the joined
     * alternation below reads name, shortName, description.
     */
    public static final Map<Class<? extends LocalizableEnum>, String> LOCALIZABLE_ENUM_FIELD_NAMES =
            Collections.unmodifiableMap(new LinkedHashMap<Class<? extends LocalizableEnum>, String>() {
                {
                    put(LocalizableName.class, "name");
                    put(LocalizableShortName.class, "shortName");
                    put(LocalizableDescription.class, "description");
                }
            });
    /**
     * The names are upper-cased with Locale.ROOT and joined, which gives
     * NAME|SHORTNAME|DESCRIPTION.
     */
    private static final String ENUM_RESOURCE_NAMES = StringUtils.join(
            Functions.transform(LOCALIZABLE_ENUM_FIELD_NAMES.values(),
                    (String value) -> value.toUpperCase(Locale.ROOT)),
            "|"
    );
    /**
     * Group 1 is the type and cannot hold an underscore, group 2 is the property, and group 3 is
     * the constant, which may hold underscores. For example, ORDERSTATUS_NAME_CLOSED_LATE splits
     * into ORDERSTATUS, NAME and CLOSED_LATE.
     */
    public static final Pattern PATTERN_ENUM_RESOURCE_IDS = Pattern.compile("([A-Z0-9]+)_(" +
            ENUM_RESOURCE_NAMES + ")_([_A-Z0-9]+)");

    private LocalizationUtil() {
    }

    @NotNull
    @NonNls
    public static String getEnumResourceId(@NotNull final Enum<? extends LocalizableEnum> enumConstant,
                                           @NotNull @NonNls final String propertyName) {
        // A constant with its own body is an anonymous subclass whose simple name is empty.
        // Climbing to the declaring enum keeps the TYPE part correct.
        Class<?> enumConstantType = enumConstant.getClass();
        while (enumConstantType.isAnonymousClass()) {
            enumConstantType = enumConstantType.getSuperclass();
        }
        // For example, constant CLOSED of enum OrderStatus with property "name" gives
        // ORDERSTATUS_NAME_CLOSED.
        return String.format("%s_%s_%s", enumConstantType.getSimpleName().toUpperCase(Locale.ROOT),
                propertyName.toUpperCase(Locale.ROOT), enumConstant.name());
    }

    @NotNull
    public static String getEnumResource(@NotNull final Enum<? extends LocalizableEnum> enumConstant,
                                         @NotNull @NonNls final String propertyName) {
        // The lookup goes through the adapter's throwing getMessage, so a missing id raises
        // NoSuchMessageException instead of returning null.
        return getMessage(getEnumResourceId(enumConstant, propertyName));
    }

    @NotNull
    @NonNls
    public static String getEnumNameResId(@NotNull final Enum<? extends LocalizableEnum> enumConstant) {
        return getEnumResourceId(enumConstant, "NAME");
    }

    @NotNull
    public static String getEnumName(@NotNull final Enum<? extends LocalizableEnum> enumConstant) {
        return getMessage(getEnumNameResId(enumConstant));
    }

    @NotNull
    @NonNls
    public static String getEnumShortNameResId(@NotNull final Enum<? extends LocalizableEnum> enumConstant) {
        return getEnumResourceId(enumConstant, "SHORTNAME");
    }

    @NotNull
    public static String getEnumShortName(@NotNull final Enum<? extends LocalizableEnum> enumConstant) {
        return getMessage(getEnumShortNameResId(enumConstant));
    }

    @NotNull
    @NonNls
    public static String getEnumDescriptionResId(@NotNull final Enum<? extends LocalizableEnum> enumConstant) {
        return getEnumResourceId(enumConstant, "DESCRIPTION");
    }

    @NotNull
    public static String getEnumDescription(@NotNull final Enum<? extends LocalizableEnum> enumConstant) {
        return getMessage(getEnumDescriptionResId(enumConstant));
    }

    @NotNull
    public static String getEnumDescription(@NotNull final Enum<? extends LocalizableEnum> enumConstant,
                                            final Object... args) {
        // The args are passed on to the message source for placeholder substitution in the
        // description text.
        return getMessage(getEnumDescriptionResId(enumConstant), args);
    }

    @NotNull
    @Deprecated
    public static String getMessage(@NonNls final String key) {
        return RestoServiceLocator.get(MessageSourceAdapter.class).getMessage(key);
    }

    @NotNull
    @Deprecated
    public static String getMessage(@NonNls final String key, Object... args) {
        return RestoServiceLocator.get(MessageSourceAdapter.class).getMessage(key, args);
    }

    public static String getMessage(final LocalizedMessages enumKey) {
        // The resource id comes from the enum key itself and is not built from the type and
        // constant names.
        return RestoServiceLocator.get(MessageSourceAdapter.class).getMessage(enumKey.getResId());
    }

    @Subst("")
    public static String getMessage(final LocalizedMessages enumKey, Object... args) {
        return RestoServiceLocator.get(MessageSourceAdapter.class).getMessage(enumKey.getResId(), args);
    }

    /**
     * Tries, in order, the current resource id, customValue, the default resource id and the
     * element's own atomic text. The first non-empty result wins, and if none applies it throws
     * RestoException.
     */
    public static @Nullable
    String getLocalizableValue(@NotNull final XMLValue xmlValue) {
        final MessageSourceAdapter messageSourceAdapter = RestoServiceLocator.get(MessageSourceAdapter.class);

        XMLValue xmlResId = xmlValue.tryGetProperty("currentResourceId");
        if (xmlResId != null) {
            String resId = xmlResId.getStringValue();
            if (StringUtils.isNotEmpty(resId)) {
                // tryGetMessage returns null for a missing id, so an unknown current id falls
                // through to the next source.
                String result = messageSourceAdapter.tryGetMessage(resId);
                if (StringUtils.isNotEmpty(result)) {
                    return result;
                }
            }
        }

        if (xmlValue.hasProperty("customValue")) {
            String result = xmlValue.getProperty("customValue").getStringValue();
            if (StringUtils.isNotEmpty(result)) {
                return result;
            }
        }

        xmlResId = xmlValue.tryGetProperty("defaultResourceId");
        if (xmlResId != null) {
            String resId = xmlResId.getStringValue();
            if (StringUtils.isNotEmpty(resId)) {
                // Unlike the current id, a default id that is missing throws
                // NoSuchMessageException and does not fall through.
                String result = messageSourceAdapter.getMessage(resId);
                if (StringUtils.isNotEmpty(result)) {
                    return result;
                }
            }
        }

        if (xmlValue.isAtomic()) {
            // An atomic value is returned even when its text is empty.
            return xmlValue.getStringValue();
        }

        throw RestoException.format("Unable to obtain localizable value of xml element: %s", xmlValue);
    }
}
