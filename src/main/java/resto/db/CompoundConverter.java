/*
 * Converts objects of one concrete class field by field. ClassMetaData supplies the fields and the
 * constructor, a VersionedObjectAssembler moves field values to and from an ordered value list,
 * and an XmlCompoundHelper reads and writes that list as XML. Entities carry an "eid" attribute.
 * On write, an entity's body is written only the first time it is added to the child-entity cache;
 * on read, an id already present in childEntities returns that instance. Deep cloning walks every
 * metadata field through the XMLConverter, copies transient fields as they are, can assign new
 * ids, and runs an annotated after-fields method. The same field walk drives fixing undefined
 * cached entities and enumerating references by dotted path.
 */
package resto.db;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;
import org.springframework.cglib.proxy.Factory;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.db.metadata.ClassMetaData;
import resto.utils.Exceptions;
import resto.utils.collect.IdentityHashSet;
import resto.xml.XMLStreamUtils;

public class CompoundConverter<T> implements FieldConverter<CachedEntity, Guid> {

    private final XMLConverter<CachedEntity, Guid> xmlConverter;

    protected final Class<T> cls;
    private final ClassMetaData<T> classMetaData;
    private final ObjectAssembler<T> objectAssembler;
    private final XmlCompoundHelper<CachedEntity, Guid> helper;
    /**
     * isEntity decides whether the "eid" attribute is read and written. isCachedEntity decides
     * whether instances come from the conversion context and whether the context is told about
     * initialization.
     */
    private final boolean isEntity;
    protected final boolean isCachedEntity;
    public CompoundConverter(XMLConverter<CachedEntity, Guid> xmlConverter, Class<T> cls, boolean defaultConstructorRequired) {
        // Non-compound classes are rejected only when a default constructor is required. Classes
        // implementing the cglib Factory interface are always refused.
        if (defaultConstructorRequired && !isCompound(cls)) {
            throw RestoException.format("Class is abstract or not compound: %s", cls.getName());
        }
        if (Factory.class.isAssignableFrom(cls)) {
            throw Exceptions.illegalState("Cannot accept proxy classes: %s", cls);
        }

        this.xmlConverter = xmlConverter;

        this.cls = cls;
        isEntity = Entity.class.isAssignableFrom(cls);
        isCachedEntity = CachedEntity.class.isAssignableFrom(cls);

        classMetaData = ClassMetaData.getMetaData(cls);

        // The helper must exist before the assembler configures it on the next lines.
        helper = new XmlCompoundHelper<>(xmlConverter, cls.toString());

        this.objectAssembler = VersionedObjectAssembler.createAssembler(cls);
        this.objectAssembler.setupXmlCompoundHelper(helper);
    }

    public void validate() {
        helper.validate();
    }

    /**
     * A plain concrete class returns true. Primitives, interfaces, abstract classes, enums,
     * synthetic classes and arrays return false.
     */
    public static boolean isCompound(Class cls) {
        return !cls.isPrimitive() &&
                !cls.isInterface() &&
                (cls.getModifiers() & Modifier.ABSTRACT) == 0 &&
                !cls.isEnum() &&
                !cls.isSynthetic() &&
                !cls.isArray();
    }

    /**
     * Non-entities are always newly constructed, while entities may be reused by readEntity. In
     * both cases deserialize then fills the fields from this element, and any exception is
     * rethrown as a RestoException.
     */
    public T read(XMLStreamReader reader, Map<Guid, Entity> childEntities, ConversionContext<CachedEntity, Guid> conversionContext, EntitiesCutoffStrategy strategy) {
        try {
            T obj;
            if (!isEntity) {
                obj = newObject();
            } else {
                obj = readEntity(reader, childEntities, conversionContext, strategy);
            }
            deserialize(reader, obj, childEntities, conversionContext, strategy);
            return obj;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    protected T readEntity(XMLStreamReader reader, Map<Guid, Entity> childEntities, ConversionContext<CachedEntity, Guid> conversionContext, EntitiesCutoffStrategy strategy) throws Exception {
        XMLStreamUtils.findElement(reader);
        // The entity id comes from the "eid" attribute of the current element.
        final String idStr = reader.getAttributeValue(null, "eid");
        final Guid id = Guid.parseUUID(idStr);
        final Entity entity = childEntities.get(id);
        // A reused instance is still passed to deserialize by read, so its fields are filled again
        // from this element.
        if (entity != null) {
            return (T) entity;
        }
        final T obj;

        // Cached entities are created by the context and are not put into childEntities. Other
        // entities are registered there, so later elements with the same id reuse the same object.
        if (isCachedEntity) {
            obj = (T) conversionContext.createCachedEntity((Class<? extends CachedEntity>) cls.asSubclass(CachedEntity.class), id);
        } else {
            obj = newObject();
            childEntities.put(id, (Entity) obj);
        }
        // The id is set through the metadata's id field, for both newly created kinds.
        ClassMetaData.ENTITY_ID_FIELD.set(obj, id);
        return obj;
    }

    public T newObject() throws InstantiationException, IllegalAccessException, InvocationTargetException {
        // A class without a default constructor fails here with a NullPointerException naming the
        // class.
        Objects.requireNonNull(classMetaData.getConstructor(), String.format("%s have no default constructor", cls));
        return classMetaData.getConstructor().newInstance();
    }

    public void deserialize(XMLStreamReader reader, T obj, Map<Guid, Entity> childEntities, ConversionContext<CachedEntity, Guid> conversionContext, EntitiesCutoffStrategy strategy) {
        checkValueClass(obj);
        // The label is built before reading so that failure messages can name the object.
        String objString = obj instanceof Entity
                    ? Entity.defaultToString((Entity) obj)
                    : "of " + cls;
        try {
            // The assembler supplies an empty value list, the helper fills it from XML, and the
            // assembler then assigns the values to obj's fields.
            List<Object> values = objectAssembler.newEmptyElementsList();

            helper.read(reader, childEntities, conversionContext, values, strategy);

            objectAssembler.assemble(obj, values);
        } catch (UndefinedEnumConstantException e) {
            // The wrapper keeps the UndefinedEnumConstantException type, while other runtime
            // failures become a plain RuntimeException carrying the same context.
            throw new UndefinedEnumConstantException("Exception while deserializing object " + objString, e);
        } catch (RuntimeException e) {
            throw new RuntimeException("Exception while deserializing object " + objString, e);
        }
        // The context is notified only after all fields have been assembled without error.
        if (isCachedEntity) {
            conversionContext.onInitialized((CachedEntity) obj);
        }
    }

    @Override
    public void write(XMLStreamWriter sw, Object value, InternalEntitiesCache<Entity> childEntities, EntitiesCutoffStrategy strategy) throws XMLStreamException {
        // A null id is rejected. The "eid" attribute is written even for repeated entities, and a
        // false result from add means the body was already written, so only the attribute appears.
        if (isEntity) {
            final Entity entity = (Entity) value;
            if (entity.getId() == null) {
                throw RestoException.format("Id of %s (%s) is null", entity, entity.getClass());
            }
            writeEntityId(sw, entity, strategy);

            if (!childEntities.add(entity)) {
                return; // Entity already written
            }
            EntityUtil.ensureInitialized(value);
        }
        writeNonTransient(sw, checkValueClass(value), childEntities, strategy);
    }

    protected void writeEntityId(XMLStreamWriter sw, Entity entity, EntitiesCutoffStrategy strategy) throws XMLStreamException {
        sw.writeAttribute("eid", Guid.formatUUID(entity.getId()));
    }

    void writeNonTransient(XMLStreamWriter sw, T value, InternalEntitiesCache<Entity> childEntities, EntitiesCutoffStrategy strategy) {
        try {
            // Arrays.asList returns a fixed-size list backed by the array, so the values stored by
            // disassemble land in values, which the helper then writes.
            Object[] values = new Object[objectAssembler.getElementsCount()];
            objectAssembler.disassemble(value, Arrays.asList(values));
            helper.write(values, sw, childEntities, strategy);
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Exception while serializing object of %s", cls);
        }
    }


    private T checkValueClass(Object value) {
        // The data class must equal cls exactly. For cls A and a value of class B extends A, this
        // throws a class mismatch.
        Class<?> dataClass = TypesUtil.getDataClass(value);
        if (dataClass != cls) {
            throw RestoException.format("Class mismatch: expected %s, was %s", cls, value.getClass());
        }
        return cls.cast(value);
    }

    @NotNull
    @Override
    public T deepClone(@NotNull Object source, IdentityHashMap<Object, Object> clonedObjects, ConversionContext conversionContext, EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
        T target;
        try {
            // In reference-only mode the source itself is the target, so references are resolved
            // in place.
            target = onlyResolveReferences ? (T) source : newObject();
            doClone(clonedObjects, conversionContext, checkValueClass(source), target, strategy, newGuids, onlyResolveReferences);
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
        return target;
    }

    @Override
    public boolean fixUndefinedEntities(Object value, ConversionContext<CachedEntity, Guid> conversionContext, IdentityHashSet<Object> valuesBeingFixed, EntitiesCutoffStrategy strategy) {
        EntityUtil.ensureInitialized(value);
        try {
            boolean changed = false;
            for (Field field : classMetaData.getFields()) {
                Object fieldValue = field.get(value);
                // A cached-entity field that the context has not initialized is set to null. Other
                // non-null fields are processed recursively only when the strategy asks for it for
                // this class.
                if (fieldValue instanceof CachedEntity && !conversionContext.isInitialized((CachedEntity) fieldValue)) {
                    field.set(value, null);
                    changed = true;
                } else {
                    if (fieldValue != null && strategy.needRecursiveProcessing(cls)) {
                        changed |= xmlConverter.fixUndefinedEntities(fieldValue, conversionContext, strategy.getInnerStrategy(), valuesBeingFixed);
                    }
                }
            }
            return changed;
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    private void doClone(IdentityHashMap<Object, Object> clonedObjects, ConversionContext conversionContext, Object source, Object target, EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
        // In-place mode does not record a mapping, because source and target are the same object.
        if (!onlyResolveReferences) {
            clonedObjects.put(source, target);
        }
        EntityUtil.ensureInitialized(source);
        try {
            for (Field field : classMetaData.getFields()) {
                Object value = field.get(source);
                Object clonedValue = xmlConverter.deepClone(value, field.getGenericType(), clonedObjects, conversionContext, strategy.getInnerStrategy(), newGuids, onlyResolveReferences);
                // When cloning in place, fields whose value did not change are left untouched
                if (source != target || clonedValue != value) {
                    // The annotated setter is looked up by name among the methods declared on cls
                    // itself, with one parameter of exactly the field's type, and is called
                    // instead of writing the field.
                    if (field.isAnnotationPresent(XmlConverterSetter.class)) {
                        XmlConverterSetter xmlConverterSetter = field.getDeclaredAnnotation(XmlConverterSetter.class);
                        try {
                            final Method setter = this.cls.getDeclaredMethod(xmlConverterSetter.setterName(), field.getType());
                            setter.setAccessible(true);
                            setter.invoke(target, clonedValue);
                        } catch (NoSuchMethodException | InvocationTargetException e) {
                            throw RestoException.rethrow(e);
                        }
                    } else {
                        field.set(target, clonedValue);
                    }
                }
            }

            // Transient fields are copied shallowly, and only into a separate target.
            if (!onlyResolveReferences) {
                for (Field field : classMetaData.getTransientFields()) {
                    Object value = field.get(source);
                    field.set(target, value);
                }
            }

            // The new id is assigned after all fields are copied and before the after-fields hook
            // runs.
            if (newGuids && isEntity) {
                ((Entity) target).setId(Guid.next());
            }
            processAfterFieldsSet(target);
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    private void processAfterFieldsSet(Object target) throws IllegalAccessException {
        // The hook named by the class annotation must be a no-argument method declared on cls
        // itself.
        if (cls.isAnnotationPresent(XmlConverterCallAfterFieldsSet.class)) {
            XmlConverterCallAfterFieldsSet annotation = cls.getDeclaredAnnotation(XmlConverterCallAfterFieldsSet.class);

            try {
                final Method method = this.cls.getDeclaredMethod(annotation.methodName());
                method.setAccessible(true);
                method.invoke(target);
            } catch (NoSuchMethodException e) {
                throw RestoException.rethrow(e);
            } catch (InvocationTargetException e) {
                throw RestoException.rethrow(e);
            }
        }
    }

    /**
     * Both objects must be exactly of class cls before anything is copied.
     */
    public void deepCloneCopy(T source, T target, EntitiesCutoffStrategy strategy, ConversionContext conversionContext, boolean newGuids, boolean onlyResolveReferences) {
        checkValueClass(source);
        checkValueClass(target);
        unsafeDeepCopy(source, target, strategy, conversionContext, newGuids, onlyResolveReferences);
    }

    private void unsafeDeepCopy(T source, T target, EntitiesCutoffStrategy strategy, ConversionContext conversionContext, boolean newGuids, boolean onlyResolveReferences) {
        IdentityHashMap<Object, Object> clonedObjects = new IdentityHashMap<>();
        // Each copy starts a fresh identity map, seeded with source mapped to target.
        clonedObjects.put(source, target);
        doClone(clonedObjects, conversionContext, source, target, strategy, newGuids, onlyResolveReferences);
    }

    public XmlCompoundHelper getHelper() {
        return helper;
    }

    @Override
    public void enumerateReferencedEntities(Object o, String path, IdentityHashSet<Object> processedObjects, EntitiesCutoffStrategy cutoffStrategy, XMLConverter.ReferenceVisitor<CachedEntity> referenceVisitor) {
        try {
            // A cached entity is visited with false for itself, then every field is walked. For
            // path "root" and field "items", the field's path is "root.items".
            if (isCachedEntity) {
                referenceVisitor.visit((CachedEntity) o, false, path);
            }
            final EntitiesCutoffStrategy innerStrategy = cutoffStrategy.getInnerStrategy();
            for (Field field : classMetaData.getFields()) {
                Object value = field.get(o);
                xmlConverter.enumerateReferencedEntities(value, path + "." + field.getName(), innerStrategy, processedObjects, referenceVisitor);
            }
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }
}
