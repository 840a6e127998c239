/*
 * Object assembler over the persistent fields of a class (ClassMetaData), which keeps reading data of
 * earlier versions of the class: a field may also be read under its @OldName, and the elements of
 * fields the class no longer has (@ObsoleteFields) are skipped. An element that is missing gets the
 * field's declared default value; a field without one keeps the value the object was made with
 * (writers may leave such elements out). An entity element without any field element is a repeated
 * occurrence of an entity written before, and leaves it untouched.
 */
package resto.db;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.metadata.ClassMetaData;

public final class VersionedObjectAssembler<T> implements ObjectAssembler<T> {

    /** Marks a slot whose element was not read. */
    private static final Object NOT_READ = new Object() {
        @Override
        public String toString() {
            return "NOT_READ";
        }
    };

    @NotNull
    private final Class<T> cls;
    @NotNull
    private final List<Field> fields;

    private VersionedObjectAssembler(@NotNull Class<T> cls) {
        this.cls = cls;
        ClassMetaData<T> metaData = ClassMetaData.getMetaData(cls);
        List<Field> result = new ArrayList<>();
        for (Field field : metaData.getFields()) {
            // a field hidden by a subclass field of the same name has no element of its own
            if (metaData.getField(field.getName()) == field) {
                result.add(field);
            }
        }
        this.fields = Collections.unmodifiableList(result);
    }

    @NotNull
    public static <T> ObjectAssembler<T> createAssembler(@NotNull Class<T> cls) {
        return new VersionedObjectAssembler<>(cls);
    }

    @Override
    public List<Object> newEmptyElementsList() {
        return new ArrayList<>(Collections.nCopies(fields.size(), NOT_READ));
    }

    @Override
    public void assemble(T obj, List<Object> values) {
        if (obj instanceof Entity && !fields.isEmpty() && values.stream().allMatch(v -> v == NOT_READ)) {
            // a repeated entity: the writer puts its body only at the first occurrence and later
            // ones carry the id alone, so the object (already filled) is left as it is
            return;
        }
        try {
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                Object value = values.get(i);
                if (value == NOT_READ) {
                    if (!ClassMetaData.hasDefaultValue(field)) {
                        continue;
                    }
                    value = newDefaultValue(field);
                }
                if (value == null && field.getType().isPrimitive()) {
                    throw RestoException.format("Null value for primitive field %s", field);
                }
                field.set(obj, value);
            }
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * The default value of the field; a default collection or map is a new instance for each object.
     */
    private static Object newDefaultValue(Field field) {
        Object value = ClassMetaData.getDefaultValue(field);
        if (value instanceof Collection || value instanceof Map) {
            try {
                return value.getClass().getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw RestoException.wrap(e).format("Unable to instantiate default value of field %s", field);
            }
        }
        return value;
    }

    @Override
    public void disassemble(T obj, List<Object> values) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                values.set(i, fields.get(i).get(obj));
            }
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public int getElementsCount() {
        return fields.size();
    }

    @Override
    public void setupXmlCompoundHelper(XmlCompoundHelper<?, ?> helper) {
        for (Field field : fields) {
            OldName oldName = field.getAnnotation(OldName.class);
            helper.addElement(field.getName(), field.getGenericType(), field, oldName != null ? oldName.value() : null);
        }
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            ObsoleteFields obsoleteFields = c.getAnnotation(ObsoleteFields.class);
            if (obsoleteFields != null) {
                Arrays.stream(obsoleteFields.value()).forEach(helper::addObsoleteElement);
            }
        }
    }
}
