/*
 * The classes whose texts became localizable values with flexible localization, read from the
 * class model: the named persisted entities (their "name"), the earlier names of such name fields
 * (@OldName on a subclass field holding the name), and the other localizable value fields of
 * persisted entities, by field name.
 */
package resto.db.upgrade.script.v4_1.flexible_localization;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import resto.core.RestoServiceLocator;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.metadata.ClassesRegistry;

public final class UpgradeData {

    private static final String NAME_FIELD = "name";

    /** Simple names of the concrete named persisted entities. */
    public static final Set<String> NPE_NAMES;
    /** Earlier name of the name field, by class. */
    public static final Map<String, String> OLD_NAMES_MAP;
    /** Classes with a localizable value field, by field name ("name" of named entities excluded). */
    public static final Multimap<String, String> CUSTOM_LOCALIZABLE_FIELD_MAP;

    static {
        ClassesRegistry registry = RestoServiceLocator.get(ClassesRegistry.class);
        Set<String> npeNames = new HashSet<>();
        Map<String, String> oldNames = new HashMap<>();
        Multimap<String, String> customFields = HashMultimap.create();
        for (Class<? extends PersistedEntity> cls : registry.getSubClasses(PersistedEntity.class)) {
            if (Modifier.isAbstract(cls.getModifiers())) {
                continue;
            }
            boolean named = LocalizableNamePersistedEntity.class.isAssignableFrom(cls);
            if (named) {
                npeNames.add(cls.getSimpleName());
            }
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType() != LocalizableValue.class) {
                        continue;
                    }
                    if (named && NAME_FIELD.equals(field.getName())) {
                        OldName oldName = field.getAnnotation(OldName.class);
                        if (oldName != null && c != LocalizableNamePersistedEntity.class) {
                            oldNames.put(cls.getSimpleName(), oldName.value());
                        }
                    } else {
                        customFields.put(field.getName(), cls.getSimpleName());
                    }
                }
            }
        }
        NPE_NAMES = Collections.unmodifiableSet(npeNames);
        OLD_NAMES_MAP = Collections.unmodifiableMap(oldNames);
        CUSTOM_LOCALIZABLE_FIELD_MAP = Multimaps.unmodifiableMultimap(customFields);
    }

    private UpgradeData() {
    }
}
