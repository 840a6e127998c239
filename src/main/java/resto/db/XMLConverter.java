/*
 * Converts data objects to and from their XML form, clones object graphs deeply, fixes references to
 * undefined cached entities and enumerates the entities a graph refers to. Each value goes to the
 * converter of its type: atoms as element text, enums by name, collections and arrays as "i" children,
 * maps as alternating "k"/"v" children, other classes field by field (CompoundConverter). A null value
 * is an element with null="1"; a value whose class differs from the declared type carries its class
 * name in "cls"; an entity carries its id in "eid". The cutoff strategy decides, level by level, which
 * cached entities are written (and cloned) as references: the id as text.
 */
package resto.db;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.metadata.ClassResolver;
import resto.utils.XmlUtil;
import resto.utils.collect.IdentityHashSet;
import resto.utils.math.Decimal;
import resto.utils.reflect.GenericType;
import resto.utils.reflect.ReflectionUtil;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

/**
 * Generic over the entity type and its id type. Converters for containers, enums and compound
 * classes are cached per instance in concurrent maps. deepCloneParallel calls into one instance
 * from several threads.
 */
public class XMLConverter<TEntity extends Entity, SId> {

    /**
     * The shared converter for cached entities with Guid ids. The constructor is protected, so
     * other entity and id types need a subclass.
     */
    public static final XMLConverter<CachedEntity, Guid> INSTANCE = new XMLConverter<>();

    /** Line break of pretty-printed XML. */
    public static final String EOL = "\n";

    /**
     * Only serialize writes this tag. Reading does not check the root's name: deserialize just
     * moves to the first start element.
     */
    private static final String ROOT_TAG = "r";
    private static final String ITEM_TAG = "i";
    private static final String MAP_KEY_TAG = "k";
    private static final String MAP_VALUE_TAG = "v";
    /**
     * Written with the value "1". Reading tests only whether the attribute is present, so any
     * value means null.
     */
    private static final String NULL_ATTRIBUTE = "null";
    /**
     * Holds the name the ClassResolver gives for the value's class, and is read back through the
     * same resolver.
     */
    private static final String CLASS_ATTRIBUTE = "cls";
    /**
     * deserialize only tests whether this attribute is present. A cached entity element without it
     * is read by the reference converter, as an id alone.
     */
    private static final String ENTITY_ID_ATTRIBUTE = "eid";

    /**
     * Filled once by the static block below and only read afterwards. Keys are classes as
     * normalize returns them, so a primitive field finds its wrapper's converter and any Date
     * subclass finds the Date one.
     */
    private static final Map<Class<?>, AtomConverter<?>> ATOM_CONVERTERS = new HashMap<>();

    static {
        // Strings are kept as they are in both directions, with no trim. Leading and trailing
        // spaces of a string value survive, unlike every other atom, whose text is trimmed before
        // parsing.
        addAtom(AtomConverter.of(String.class, s -> s, s -> s));
        // Boolean.valueOf gives false for any text other than "true" in any case, so unexpected
        // text reads as false instead of failing.
        addAtom(AtomConverter.of(Boolean.class, String::valueOf, s -> Boolean.valueOf(s.trim())));
        addAtom(AtomConverter.of(Integer.class, String::valueOf, s -> Integer.valueOf(s.trim())));
        addAtom(AtomConverter.of(Long.class, String::valueOf, s -> Long.valueOf(s.trim())));
        addAtom(AtomConverter.of(Short.class, String::valueOf, s -> Short.valueOf(s.trim())));
        addAtom(AtomConverter.of(Byte.class, String::valueOf, s -> Byte.valueOf(s.trim())));
        addAtom(AtomConverter.of(Double.class, String::valueOf, s -> Double.valueOf(s.trim())));
        addAtom(AtomConverter.of(Float.class, String::valueOf, s -> Float.valueOf(s.trim())));
        // Not trimmed, because a single space is a valid character; see parseCharacter for the
        // length rule.
        addAtom(AtomConverter.of(Character.class, String::valueOf, XMLConverter::parseCharacter));
        // toPlainString writes no exponent, so a value of 1E+3 becomes "1000" and parses back to
        // the same number.
        addAtom(AtomConverter.of(BigDecimal.class, BigDecimal::toPlainString, s -> new BigDecimal(s.trim())));
        addAtom(AtomConverter.of(BigInteger.class, String::valueOf, s -> new BigInteger(s.trim())));
        addAtom(AtomConverter.of(Decimal.class, String::valueOf, s -> Decimal.valueOf(s.trim())));
        // The extra function makes a copy; only the two mutable atoms, Date and byte[], get one.
        // Because normalize maps subclasses to Date, a java.sql.Timestamp value is also converted
        // with this entry.
        addAtom(AtomConverter.of(Date.class, DateParser::convert, DateParser::convert, d -> new Date(d.getTime())));
        addAtom(AtomConverter.of(LocalDate.class, String::valueOf, s -> LocalDate.parse(s.trim())));
        addAtom(AtomConverter.of(LocalDateTime.class, String::valueOf, s -> LocalDateTime.parse(s.trim())));
        addAtom(AtomConverter.of(LocalTime.class, String::valueOf, s -> LocalTime.parse(s.trim())));
        addAtom(AtomConverter.of(Guid.class, Guid::formatUUID, s -> Guid.parseUUID(s.trim())));
        // byte[] is kept out of the array handling in getConverter and isContainer, so it stays
        // one Base64 text. The MIME decoder also accepts text broken into lines, while the basic
        // encoder writes none.
        addAtom(AtomConverter.of(byte[].class, b -> Base64.getEncoder().encodeToString(b),
                s -> Base64.getMimeDecoder().decode(s.trim()), byte[]::clone));
        // Class values use the service locator's ClassResolver, looked up at each call and not
        // kept by this converter.
        addAtom(new AtomConverter<Class>(Class.class) {
            @Override
            public String toString(Class value) {
                return getClassResolver().getName(value);
            }

            @Override
            public Class fromString(String text) {
                return getClassResolver().forName(text.trim());
            }
        });
    }

    /**
     * Called for each entity met while enumerating references; isAtCuttingEdge tells an entity that is
     * only referred to (cut off by the strategy) from one whose fields are walked.
     */
    @FunctionalInterface
    public interface ReferenceVisitor<T> {
        /**
         * The path grows from the root's "" (or the caller's path): container converters append
         * "[2]" for an array slot, and "[k0]" or "[v0]" for the key or value of the first map
         * entry.
         */
        void visit(T entity, boolean isAtCuttingEdge, String path);
    }

    /** Converters by declared type, compound ones excluded. */
    private final Map<Type, FieldConverter<TEntity, SId>> converters = new ConcurrentHashMap<>();
    /**
     * One compound converter per raw class, filled under the lock in getCompoundConverter.
     */
    private final Map<Class<?>, CompoundConverter<?>> compoundConverters = new ConcurrentHashMap<>();
    /**
     * One converter per cached entity class that writes and reads the entity as its id only.
     */
    private final Map<Class<?>, CachedEntityToIdConverter<?>> referenceConverters = new ConcurrentHashMap<>();

    /**
     * Instances come from INSTANCE or from subclasses, since no public constructor exists.
     */
    protected XMLConverter() {
    }

    /**
     * A later converter for the same class replaces an earlier one.
     */
    private static void addAtom(AtomConverter<?> converter) {
        ATOM_CONVERTERS.put(converter.getAtomClass(), converter);
    }

    /**
     * A value of "ab" or "" fails here, because exactly one character is required.
     */
    private static Character parseCharacter(String text) {
        if (text.length() != 1) {
            throw RestoException.format("One character expected: '%s'", text);
        }
        return text.charAt(0);
    }

    /**
     * Resolved at each call instead of kept in a field, so the converter follows whatever resolver
     * the locator currently holds.
     */
    private static ClassResolver getClassResolver() {
        return RestoServiceLocator.get(ClassResolver.class);
    }

    //------------------------------------------------------------------ converters

    /**
     * The converter of values of the declared type (for a cached entity class: the one that writes it
     * in full).
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public FieldConverter<TEntity, SId> getConverter(@NotNull Type type) {
        // Normalizing turns int into Integer and java.sql.Timestamp into Date before any lookup.
        Class<?> rawType = normalize(GenericType.of(type).getRawType());
        // Arrays other than byte[], collections and classes annotated with XMLConverterFactory are
        // cached by their full generic type. List<String> and List<Integer> therefore get separate
        // converters, each with its own item type.
        if (rawType.isArray() && rawType != byte[].class
                || ReflectionUtil.isCollection(rawType) || rawType.isAnnotationPresent(XMLConverterFactory.class)) {
            // Cached converters are built outside any lock, so two threads may both build one.
            // putIfAbsent keeps the first one stored, and both callers return that same instance.
            FieldConverter<TEntity, SId> converter = converters.get(type);
            if (converter == null) {
                converter = createConverter(type, rawType);
                FieldConverter<TEntity, SId> previous = converters.putIfAbsent(type, converter);
                converter = previous != null ? previous : converter;
            }
            return converter;
        }
        // Atom converters are static and shared by every instance, hence the double cast to this
        // instance's type parameters.
        AtomConverter<?> atom = ATOM_CONVERTERS.get(rawType);
        if (atom != null) {
            return (FieldConverter<TEntity, SId>) (FieldConverter<?, ?>) atom;
        }
        // Enum converters are cached under the raw enum class, because enums have no type
        // arguments.
        if (rawType.isEnum()) {
            return converters.computeIfAbsent(rawType, c -> new EnumConverter<>((Class<? extends Enum<?>>) c));
        }
        // Any other class, including cached entity classes, gets the converter that writes the
        // object field by field.
        return (FieldConverter<TEntity, SId>) (FieldConverter<?, ?>) getCompoundConverter(rawType);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private FieldConverter<TEntity, SId> createConverter(Type type, Class<?> rawType) {
        // The factory annotation is checked first, so an annotated collection class uses its own
        // converter instead of the generic container handling.
        XMLConverterFactory factory = rawType.getAnnotation(XMLConverterFactory.class);
        if (factory != null) {
            return ReflectionUtil.createInstance(factory.value()).createConverter(this, type);
        }
        GenericType genericType = GenericType.of(type);
        Type[] arguments = genericType.getActualTypeArguments();
        // Arrays take their component class from the raw type; type arguments are not used.
        if (rawType.isArray()) {
            return new ArrayConverter(rawType.getComponentType());
        }
        // Iterator types are tested before Map and collection types, so an Iterator gets the
        // iterator converter with its element type.
        if (Iterator.class.isAssignableFrom(rawType)) {
            return new IteratorConverter<>(this, argument(arguments, 0));
        }
        if (Map.class.isAssignableFrom(rawType)) {
            // The map is re-created with the implementation class that ReflectionUtil gives for
            // the declared raw type.
            return new MapConverter(argument(arguments, 0), argument(arguments, 1), ReflectionUtil.getCollectionImplClass(rawType));
        }
        // Any type still left here came in through ReflectionUtil.isCollection and is handled as a
        // collection.
        return new CollectionConverter<>(this, argument(arguments, 0), ReflectionUtil.getCollectionImplClass(rawType));
    }

    /**
     * A raw or missing type argument becomes Object. Take a raw List holding Strings: each item is
     * declared Object while its class is String, so writeInternalXml gives every item a "cls"
     * attribute.
     */
    private static Type argument(Type[] arguments, int index) {
        return arguments != null && arguments.length > index ? arguments[index] : Object.class;
    }

    /**
     * The converter that writes objects of the class field by field; it is made once per class.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @NotNull
    public <T> CompoundConverter<T> getCompoundConverter(@NotNull Class<T> cls) {
        // The fast path reads the concurrent map without locking; most calls end here once a class
        // has been seen.
        CompoundConverter<T> converter = (CompoundConverter<T>) compoundConverters.get(cls);
        if (converter != null) {
            return converter;
        }
        // The map is checked again under the lock, so only one converter per class is ever built
        // and validated.
        synchronized (compoundConverters) {
            converter = (CompoundConverter<T>) compoundConverters.get(cls);
            if (converter == null) {
                converter = new CompoundConverter<>((XMLConverter) this, cls, true);
                // registered before validation, so classes that refer to each other find it
                compoundConverters.put(cls, converter);
                // If validation fails, the entry is removed. A later call then builds and
                // validates the converter again instead of getting one that failed.
                try {
                    converter.validate();
                } catch (RuntimeException e) {
                    compoundConverters.remove(cls);
                    throw e;
                }
            }
            return converter;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private FieldConverter<TEntity, SId> getReferenceConverter(Class<?> entityClass) {
        // The entity class is checked with asSubclass, so a class that is not a CachedEntity fails
        // here with ClassCastException.
        return (FieldConverter) referenceConverters.computeIfAbsent(entityClass,
                c -> new CachedEntityToIdConverter(c.asSubclass(CachedEntity.class)));
    }

    /**
     * The converter of a value of the given class declared with the given type under the strategy.
     */
    private FieldConverter<TEntity, SId> getConverter(Type effectiveType, Class<?> valueClass, EntitiesCutoffStrategy strategy) {
        // The strategy decides per level: a cached entity whose class the strategy does not
        // process recursively is written, cloned or enumerated as a reference. Other values are
        // handled by their type.
        if (CachedEntity.class.isAssignableFrom(valueClass) && !strategy.needRecursiveProcessing(valueClass)) {
            return getReferenceConverter(valueClass);
        }
        return getConverter(effectiveType);
    }

    //------------------------------------------------------------------ value classes

    private static Class<?> normalize(Class<?> cls) {
        // Wrappers stand in for primitives, since values always arrive boxed.
        if (cls.isPrimitive()) {
            return ReflectionUtil.getPrimitiveWrapper(cls);
        }
        // Every Date subclass collapses to Date, matching the single Date atom.
        return Date.class.isAssignableFrom(cls) ? Date.class : cls;
    }

    /**
     * byte[] is an atom, not a container, here as well as in getConverter.
     */
    private static boolean isContainer(Class<?> cls) {
        return ReflectionUtil.isCollection(cls) || cls.isArray() && cls != byte[].class;
    }

    /**
     * The class a value is converted as: the data class of entities and proxies, the enum of an enum
     * constant, the implementation class to re-create a collection or map with.
     */
    @NotNull
    private static Class<?> getValueClass(@NotNull Object value) {
        // An enum constant with a body is an instance of an anonymous subclass; getDeclaringClass
        // gives the enum type itself, so the enum converter and class names stay the same for
        // every constant.
        if (value instanceof Enum) {
            return ((Enum<?>) value).getDeclaringClass();
        }
        if (value instanceof Date) {
            return Date.class;
        }
        // A TreeSet or TreeMap keeps its own class. Any other sorted set or map is re-created with
        // the class ReflectionUtil gives for the SortedSet or SortedMap interface, and other
        // collections with the class it gives for their own class.
        if (value instanceof Collection || value instanceof Map) {
            Class<?> cls = value.getClass();
            if (value instanceof SortedSet || value instanceof SortedMap) {
                return cls == TreeSet.class || cls == TreeMap.class ? cls : ReflectionUtil.getCollectionImplClass(
                        value instanceof SortedSet ? SortedSet.class : SortedMap.class);
            }
            return ReflectionUtil.getCollectionImplClass(cls);
        }
        return TypesUtil.getDataClass(value);
    }

    /**
     * The type a value is converted with: the declared type when it fits the value (the same class, or
     * any container for a declared container), else the value's own class.
     */
    private static Type getEffectiveType(@NotNull Type declaredType, @NotNull Class<?> valueClass) {
        // Take a declared List<String> and an ArrayList value: both are containers, so the
        // declared type and its item type are used. For a declared Object and an Integer value,
        // Integer is used instead.
        Class<?> declaredClass = normalize(GenericType.of(declaredType).getRawType());
        if (declaredClass == valueClass || isContainer(declaredClass) && isContainer(valueClass)) {
            return declaredType;
        }
        return valueClass;
    }

    /**
     * Writes the "cls" attribute when the value is not of the declared class.
     */
    public void writeConcreteTypeInfo(@NotNull XMLStreamWriter sw, @NotNull Class<?> declaredClass, @NotNull Object value) throws XMLStreamException {
        // The attribute is written only when the value's own class is used and differs from the
        // normalized declared class. For a declared int and an Integer value, the declared type is
        // kept, so no attribute is written. A declared List with an ArrayList value gets none
        // either, and reading re-creates the collection from the declared type.
        Class<?> valueClass = getValueClass(value);
        if (getEffectiveType(declaredClass, valueClass) == valueClass && normalize(declaredClass) != valueClass) {
            sw.writeAttribute(CLASS_ATTRIBUTE, getClassResolver().getName(valueClass));
        }
    }

    //------------------------------------------------------------------ writing

    public <T> void writeWithTag(@NotNull Class<T> cls, @NotNull XMLStreamWriter sw, @Nullable T value, @NotNull String tag,
                                 @NotNull InternalEntitiesCache<Entity> childEntities, @NotNull EntitiesCutoffStrategy strategy) throws XMLStreamException {
        // The caller names the element; all else is done by writeInternalXml.
        sw.writeStartElement(tag);
        writeInternalXml(cls, sw, value, childEntities, strategy);
        sw.writeEndElement();
    }

    /**
     * Writes the attributes and content of the element that holds the value; the element itself is
     * written by the caller.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void writeInternalXml(@NotNull Type type, @NotNull XMLStreamWriter sw, @Nullable Object value,
                                 @NotNull InternalEntitiesCache childEntities, @NotNull EntitiesCutoffStrategy strategy) throws XMLStreamException {
        // A null value is only the attribute: no converter is called and the element stays empty.
        if (value == null) {
            sw.writeAttribute(NULL_ATTRIBUTE, "1");
            return;
        }
        Class<?> valueClass = getValueClass(value);
        Type effectiveType = getEffectiveType(type, valueClass);
        // Same rule as writeConcreteTypeInfo, applied to the full declared type.
        if (effectiveType == valueClass && normalize(GenericType.of(type).getRawType()) != valueClass) {
            sw.writeAttribute(CLASS_ATTRIBUTE, getClassResolver().getName(valueClass));
        }
        // The write goes to the converter chosen by type and strategy, so a cut-off cached entity
        // is written as its id.
        getConverter(effectiveType, valueClass, strategy).write(sw, value, childEntities, strategy);
    }

    /**
     * Writes each item as an "i" element; the strategy is the one of the items.
     */
    public void writeCollectionItems(@NotNull XMLStreamWriter sw, @NotNull Type itemType, @NotNull Iterator<?> items,
                                     @NotNull InternalEntitiesCache<Entity> childEntities, @NotNull EntitiesCutoffStrategy strategy) throws XMLStreamException {
        // When pretty printing, a line break comes before each item and one more after the last.
        // An empty collection gets no line break, so its element stays empty.
        boolean prettyPrint = strategy.isPrettyPrint();
        boolean any = false;
        while (items.hasNext()) {
            Object item = items.next();
            if (prettyPrint) {
                sw.writeCharacters(EOL);
            }
            sw.writeStartElement(ITEM_TAG);
            writeInternalXml(itemType, sw, item, childEntities, strategy);
            sw.writeEndElement();
            any = true;
        }
        if (prettyPrint && any) {
            sw.writeCharacters(EOL);
        }
    }

    /**
     * Writes the value as the root element "r" of a document.
     */
    public void serialize(@NotNull Writer writer, @NotNull Type type, @Nullable Object value) {
        try {
            // Each call starts a new entity cache and uses the by-value cached entity strategy.
            // Closing the stream writer does not close the given Writer, under the StAX contract.
            XMLStreamWriter sw = XmlOutputStreamFactory.createWriter(writer);
            sw.writeStartElement(ROOT_TAG);
            writeInternalXml(type, sw, value, new InternalEntitiesCache<>(), EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
            sw.writeEndElement();
            sw.writeEndDocument();
            sw.close();
        } catch (XMLStreamException e) {
            // Stream errors are wrapped with the declared type in the message.
            throw RestoException.wrap(e).format("Cannot serialize %s", type);
        }
    }

    @NotNull
    public String getXml(@NotNull Object value) {
        // The value's own class is passed as the declared type, so the root element gets no "cls"
        // attribute.
        return getXml(getValueClass(value), value);
    }

    @NotNull
    public String getXml(@NotNull Type type, @Nullable Object value) {
        StringWriter writer = new StringWriter();
        serialize(writer, type, value);
        return writer.toString();
    }

    @NotNull
    public Document getDocument(@NotNull Type type, @Nullable Object value) {
        // The text is written first and then parsed again into a dom4j document.
        return XmlUtil.parseXml(getXml(type, value));
    }

    public <T> String convertAtomValue(@NotNull Class<T> cls, @NotNull T value) {
        // The class is normalized first, so int.class finds the Integer converter. A class without
        // an atom converter fails.
        AtomConverter<?> converter = ATOM_CONVERTERS.get(normalize(cls));
        if (converter == null) {
            throw RestoException.format("Not an atomic class: %s", cls);
        }
        return writeAtom(converter, value);
    }

    @SuppressWarnings("unchecked")
    private static <T> String writeAtom(AtomConverter<T> converter, Object value) {
        return converter.toString((T) value);
    }

    //------------------------------------------------------------------ reading

    /**
     * Reads the value of the element the reader stands on (or of the next element); the reader is left
     * on the end of that element.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T deserialize(@NotNull Type type, @NotNull XMLStreamReader reader, @NotNull Map<Guid, ? extends Entity> childEntities,
                             @NotNull ConversionContext<TEntity, SId> conversionContext, @NotNull EntitiesCutoffStrategy strategy) {
        try {
            // Leading text or other events before the element are skipped first.
            toStartElement(reader);
            if (reader.getAttributeValue(null, NULL_ATTRIBUTE) != null) {
                // The element is skipped to its end, so the reader ends where every other read
                // leaves it.
                skipElement(reader);
                return null;
            }
            Type effectiveType = type;
            Class<?> valueClass = normalize(GenericType.of(type).getRawType());
            String className = reader.getAttributeValue(null, CLASS_ATTRIBUTE);
            // a by-value wrapper shares its element with the wrapped value, whose class the attribute names
            if (className != null && !BaseByValue.class.isAssignableFrom(valueClass)) {
                // For a declared Object and cls naming Integer, the Integer atom is used. For a
                // declared List and a named ArrayList, the declared List type is kept, along with
                // its item type.
                Class<?> concreteClass = normalize(getClassResolver().forName(className));
                effectiveType = getEffectiveType(type, concreteClass);
                valueClass = concreteClass;
            }
            // The strategy is not consulted here, unlike in writing. A cached entity element
            // without "eid" always holds an id only.
            FieldConverter<TEntity, SId> converter =
                    CachedEntity.class.isAssignableFrom(valueClass) && reader.getAttributeValue(null, ENTITY_ID_ATTRIBUTE) == null
                            ? getReferenceConverter(valueClass)
                            : getConverter(effectiveType);
            // The child entity map is passed raw, because converters take a map of plain entities.
            return (T) converter.read(reader, (Map) childEntities, conversionContext, strategy);
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot read %s", type);
        }
    }

    public <T> T deserialize(@NotNull Type type, @NotNull InputSource inputSource, @NotNull Map<Guid, ? extends Entity> childEntities,
                             @NotNull ConversionContext<TEntity, SId> conversionContext, @NotNull EntitiesCutoffStrategy strategy) {
        // The reader is created here and closed in the finally block, whatever the read did.
        XMLStreamReader reader = XmlInputStreamFactory.createReader(inputSource);
        try {
            return deserialize(type, reader, childEntities, conversionContext, strategy);
        } finally {
            close(reader);
        }
    }

    /**
     * Reads a document written by serialize; referred cached entities are new instances of their own.
     */
    @SuppressWarnings("unchecked")
    public <T> T fromInputSource(@NotNull Class<T> cls, @NotNull InputSource inputSource) {
        // Starts a new child entity map and a context without an entity manager, so referenced
        // cached entities cannot be found in storage.
        return deserialize(cls, inputSource, new HashMap<>(),
                (ConversionContext<TEntity, SId>) (ConversionContext<?, ?>) UpdatableConversionContext.newInstance(null),
                EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
    }

    public <T> T fromXmlString(@NotNull Class<T> cls, @NotNull String xml) {
        // The string is read through a StringReader, so no byte encoding is involved.
        return fromInputSource(cls, new InputSource(new java.io.StringReader(xml)));
    }

    public <T> T fromXmlStream(@NotNull Class<T> cls, @NotNull InputStream in) {
        return fromInputSource(cls, new InputSource(in));
    }

    private static void close(XMLStreamReader reader) {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
    }

    //------------------------------------------------------------------ cloning

    /**
     * A deep copy keeping the cut-off cached entities as they are (the context knows no entity).
     */
    @SuppressWarnings("unchecked")
    public <T> T deepClone(@Nullable T value, @NotNull EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
        if (value == null) {
            return null;
        }
        // Each top-level clone gets a new identity map. An object met twice in the graph is cloned
        // once, and cycles end.
        return deepClone(value, getValueClass(value), new IdentityHashMap<>(),
                (ConversionContext<TEntity, SId>) (ConversionContext<?, ?>) UpdatableConversionContext.newInstance(null),
                strategy, newGuids, onlyResolveReferences);
    }

    public <T> T deepClone(@Nullable T value, boolean newGuids) {
        // Uses the by-value cached entity strategy with full cloning, not only reference
        // resolving.
        return deepClone(value, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), newGuids, false);
    }

    /**
     * Deep copies of the values, made in parallel; the order is kept.
     */
    @NotNull
    public <T> List<T> deepCloneParallel(@NotNull Collection<T> values, boolean newGuids) {
        // The values are copied into a list so the ordered stream keeps their order. Each value
        // gets its own identity map, so an object shared by two values is cloned once for each of
        // them.
        return new ArrayList<>(values).parallelStream()
                .map(value -> deepClone(value, newGuids))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    public <T> T deepClone(@Nullable T value, @NotNull Type type, @NotNull IdentityHashMap<Object, Object> clonedObjects,
                           @NotNull ConversionContext conversionContext, @NotNull EntitiesCutoffStrategy strategy,
                           boolean newGuids, boolean onlyResolveReferences) {
        if (value == null) {
            return null;
        }
        // The lookup is by identity. An object already cloned returns its copy, which keeps shared
        // objects shared and ends cycles. This works only because the container converters store
        // their copy before cloning their items.
        Object cloned = clonedObjects.get(value);
        if (cloned != null) {
            return (T) cloned;
        }
        Class<?> valueClass = getValueClass(value);
        // The strategy chooses the converter, so a cut-off cached entity goes to the reference
        // converter.
        return (T) getConverter(getEffectiveType(type, valueClass), valueClass, strategy)
                .deepClone(value, clonedObjects, conversionContext, strategy, newGuids, onlyResolveReferences);
    }

    /**
     * Copies the data of source into target, which must be of the same data class.
     */
    @SuppressWarnings("unchecked")
    public <T> void deepCloneCopy(@NotNull T source, @NotNull T target, @NotNull EntitiesCutoffStrategy strategy,
                                  @NotNull ConversionContext conversionContext, boolean newGuids, boolean onlyResolveReferences) {
        // The converter is taken from the source's data class, so a proxy source is copied by the
        // fields of its entity class.
        CompoundConverter<T> converter = getCompoundConverter(TypesUtil.getDataClass(source));
        converter.deepCloneCopy(source, target, strategy, conversionContext, newGuids, onlyResolveReferences);
    }

    //------------------------------------------------------------------ fixing references

    /**
     * Removes the references to cached entities the context has not initialized from the graph.
     *
     * @return true when something changed
     */
    public boolean fixUndefinedEntities(@Nullable Object value, @NotNull ConversionContext<TEntity, SId> conversionContext,
                                        @NotNull EntitiesCutoffStrategy strategy, @NotNull IdentityHashSet<Object> valuesBeingFixed) {
        // A value already in the set is not walked again and reports no change; this ends cycles.
        if (value == null || !valuesBeingFixed.add(value)) {
            return false;
        }
        Class<?> valueClass = getValueClass(value);
        // The value's own class is both the declared type and the value class, because no declared
        // type is known here.
        return getConverter(valueClass, valueClass, strategy).fixUndefinedEntities(value, conversionContext, valuesBeingFixed, strategy);
    }

    /**
     * Removes the undefined cached entities among the items and fixes the other items; the strategy is
     * the one of the collection.
     */
    @SuppressWarnings("unchecked")
    public boolean fixUndefinedEntities(@NotNull Iterator<?> items, @NotNull ConversionContext<TEntity, SId> conversionContext,
                                        @NotNull IdentityHashSet<Object> valuesBeingFixed, @NotNull EntitiesCutoffStrategy strategy) {
        // The items are one level deeper than the collection, so they are checked under the inner
        // strategy.
        EntitiesCutoffStrategy innerStrategy = strategy.getInnerStrategy();
        boolean changed = false;
        while (items.hasNext()) {
            Object item = items.next();
            if (item instanceof CachedEntity && !conversionContext.isInitialized((TEntity) item)) {
                // Removal goes through the iterator, so the given iterator must support remove.
                items.remove();
                changed = true;
            } else {
                // The loop goes on after the first change, so every item is fixed; changed stays
                // true once set.
                changed |= fixUndefinedEntities(item, conversionContext, innerStrategy, valuesBeingFixed);
            }
        }
        return changed;
    }

    //------------------------------------------------------------------ enumerating references

    public void enumerateReferencedEntities(@Nullable Object value, @NotNull String path, @NotNull EntitiesCutoffStrategy strategy,
                                            @NotNull IdentityHashSet<Object> processedObjects, @NotNull ReferenceVisitor<CachedEntity> visitor) {
        // Each object is walked at most once, so shared objects report their entities once and
        // cycles end.
        if (value == null || !processedObjects.add(value)) {
            return;
        }
        Class<?> valueClass = getValueClass(value);
        getConverter(valueClass, valueClass, strategy).enumerateReferencedEntities(value, path, processedObjects, strategy, visitor);
    }

    public void enumerateReferencedEntities(@Nullable Object value, @NotNull EntitiesCutoffStrategy strategy,
                                            @NotNull IdentityHashSet<Object> processedObjects, @NotNull ReferenceVisitor<CachedEntity> visitor) {
        // The root path is empty.
        enumerateReferencedEntities(value, "", strategy, processedObjects, visitor);
    }

    //------------------------------------------------------------------ reader positioning

    /**
     * Moves to the start of the next element unless the reader already stands on one.
     */
    static void toStartElement(XMLStreamReader reader) throws XMLStreamException {
        // If the reader already stands on a start element, it does not move.
        while (!reader.isStartElement()) {
            if (!reader.hasNext()) {
                throw RestoException.format("XML element expected");
            }
            reader.next();
        }
    }

    /**
     * From the start of an element moves to the start of its first child element and returns true, or to
     * its end and returns false.
     */
    static boolean toFirstChild(XMLStreamReader reader) throws XMLStreamException {
        // Same event scan as toNextSibling; the two differ only in where the caller stands when
        // calling.
        return toNextElementEvent(reader);
    }

    /**
     * From the end of an element moves to the start of the next sibling element and returns true, or to
     * the end of the parent and returns false.
     */
    static boolean toNextSibling(XMLStreamReader reader) throws XMLStreamException {
        return toNextElementEvent(reader);
    }

    private static boolean toNextElementEvent(XMLStreamReader reader) throws XMLStreamException {
        while (true) {
            // Text, comments and other events between elements are passed over.
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                return true;
            }
            if (event == XMLStreamConstants.END_ELEMENT) {
                return false;
            }
            if (event == XMLStreamConstants.END_DOCUMENT) {
                throw RestoException.format("Unexpected end of XML document");
            }
        }
    }

    /**
     * From the start of an element moves to its end, skipping its content.
     */
    static void skipElement(XMLStreamReader reader) throws XMLStreamException {
        // Counts nesting from the start element. For <a><b/></a> the start of b gives 2, the end
        // of b 1, and the end of a 0, where the loop stops.
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            } else if (event == XMLStreamConstants.END_DOCUMENT) {
                throw RestoException.format("Unexpected end of XML document");
            }
        }
    }

    //------------------------------------------------------------------ container converters

    /**
     * Arrays: the items as "i" children.
     */
    private final class ArrayConverter implements FieldConverter<TEntity, SId> {
        /**
         * The declared type of every item, used for reading, writing and cloning.
         */
        private final Class<?> componentType;

        ArrayConverter(Class<?> componentType) {
            this.componentType = componentType;
        }

        @Override
        public Object read(XMLStreamReader reader, Map<Guid, Entity> childEntities, ConversionContext<TEntity, SId> conversionContext,
                           EntitiesCutoffStrategy strategy) throws XMLStreamException {
            // Items are collected in a list first because their count is not known before the end.
            // Array.set unboxes for primitive arrays, and a null item there throws
            // IllegalArgumentException.
            List<Object> items = new ArrayList<>();
            if (toFirstChild(reader)) {
                do {
                    // Each item is read with the component class as its declared type, under the
                    // inner strategy.
                    items.add(deserialize(componentType, reader, childEntities, conversionContext, strategy.getInnerStrategy()));
                } while (toNextSibling(reader));
            }
            Object array = Array.newInstance(componentType, items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, items.get(i));
            }
            return array;
        }

        @Override
        public void write(XMLStreamWriter sw, Object value, InternalEntitiesCache<Entity> childEntities,
                          EntitiesCutoffStrategy strategy) throws XMLStreamException {
            // The array is copied into a list to get an iterator; items of primitive arrays are
            // boxed by Array.get.
            writeCollectionItems(sw, componentType, items(value).iterator(), childEntities, strategy.getInnerStrategy());
        }

        private List<Object> items(Object array) {
            int length = Array.getLength(array);
            List<Object> items = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                items.add(Array.get(array, i));
            }
            return items;
        }

        @Override
        public Object deepClone(Object value, IdentityHashMap<Object, Object> clonedObjects, ConversionContext conversionContext,
                                EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
            int length = Array.getLength(value);
            Object cloned = Array.newInstance(componentType, length);
            // The copy is registered before its items are cloned, so an item that refers back to
            // this array gets the copy.
            clonedObjects.put(value, cloned);
            boolean changed = false;
            for (int i = 0; i < length; i++) {
                Object item = Array.get(value, i);
                Object clonedItem = XMLConverter.this.deepClone(item, componentType, clonedObjects, conversionContext,
                        strategy.getInnerStrategy(), newGuids, onlyResolveReferences);
                // Compared by identity: an item counts as changed only when cloning returned
                // another object.
                changed |= item != clonedItem;
                Array.set(cloned, i, clonedItem);
            }
            // With onlyResolveReferences and no changed item, the original array is returned
            // instead of the copy.
            return onlyResolveReferences && !changed ? value : cloned;
        }

        @Override
        public boolean fixUndefinedEntities(Object value, ConversionContext<TEntity, SId> conversionContext,
                                            IdentityHashSet<Object> valuesBeingFixed, EntitiesCutoffStrategy strategy) {
            boolean changed = false;
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i);
                if (item instanceof CachedEntity && !conversionContext.isInitialized(uncheckedEntity(item))) {
                    // An array cannot shrink, so an undefined cached entity is replaced by null in
                    // its slot.
                    Array.set(value, i, null);
                    changed = true;
                } else {
                    changed |= XMLConverter.this.fixUndefinedEntities(item, conversionContext, strategy.getInnerStrategy(), valuesBeingFixed);
                }
            }
            return changed;
        }

        @Override
        public void enumerateReferencedEntities(Object value, String path, IdentityHashSet<Object> processedObjects,
                                                EntitiesCutoffStrategy strategy, ReferenceVisitor<CachedEntity> visitor) {
            for (int i = 0; i < Array.getLength(value); i++) {
                // The slot index is appended to the path, for example "[2]" for the third slot.
                XMLConverter.this.enumerateReferencedEntities(Array.get(value, i), path + "[" + i + "]",
                        strategy.getInnerStrategy(), processedObjects, visitor);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private TEntity uncheckedEntity(Object entity) {
        return (TEntity) entity;
    }

    /**
     * Maps: each entry as a "k" element followed by a "v" element.
     */
    private final class MapConverter implements FieldConverter<TEntity, SId> {
        /**
         * Key and value types come from the declared map type; a missing argument is Object.
         */
        private final Type keyType;
        private final Type valueType;
        /**
         * The class an empty map is made with when reading or cloning.
         */
        @SuppressWarnings("rawtypes")
        private final Class<? extends Map> mapClass;

        @SuppressWarnings("rawtypes")
        MapConverter(Type keyType, Type valueType, Class<? extends Map> mapClass) {
            this.keyType = keyType;
            this.valueType = valueType;
            this.mapClass = mapClass;
        }

        @SuppressWarnings("unchecked")
        private Map<Object, Object> newMap(@Nullable Map<?, ?> original) {
            try {
                // A copy of a sorted map keeps its comparator. When reading there is no original,
                // so a TreeMap gets natural order, because the comparator is not in the XML.
                if (mapClass == TreeMap.class && original instanceof SortedMap) {
                    return new TreeMap<>(((SortedMap<Object, ?>) original).comparator());
                }
                // The class needs a no-argument constructor; otherwise the reflective error is
                // rethrown.
                return mapClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw RestoException.rethrow(e);
            }
        }

        @Override
        public Object read(XMLStreamReader reader, Map<Guid, Entity> childEntities, ConversionContext<TEntity, SId> conversionContext,
                           EntitiesCutoffStrategy strategy) throws XMLStreamException {
            // Read maps start without an original, so they use the default constructor.
            Map<Object, Object> map = newMap(null);
            EntitiesCutoffStrategy innerStrategy = strategy.getInnerStrategy();
            if (toFirstChild(reader)) {
                do {
                    // Children must come in "k"/"v" pairs. A stray or missing "v" fails instead of
                    // being skipped.
                    assertTag(reader, MAP_KEY_TAG);
                    Object key = deserialize(keyType, reader, childEntities, conversionContext, innerStrategy);
                    // A key with no element after it fails, naming the key.
                    if (!toNextSibling(reader)) {
                        throw RestoException.format("<%s> element expected after the map key %s", MAP_VALUE_TAG, key);
                    }
                    assertTag(reader, MAP_VALUE_TAG);
                    // A key read twice keeps the value read last.
                    map.put(key, deserialize(valueType, reader, childEntities, conversionContext, innerStrategy));
                } while (toNextSibling(reader));
            }
            return map;
        }

        private void assertTag(XMLStreamReader reader, String tag) {
            if (!tag.equals(reader.getLocalName())) {
                throw RestoException.format("<%s> element expected, but <%s> found", tag, reader.getLocalName());
            }
        }

        @Override
        public void write(XMLStreamWriter sw, Object value, InternalEntitiesCache<Entity> childEntities,
                          EntitiesCutoffStrategy strategy) throws XMLStreamException {
            EntitiesCutoffStrategy innerStrategy = strategy.getInnerStrategy();
            // Pretty printing follows the inner strategy, the one the entries are written with.
            boolean prettyPrint = innerStrategy.isPrettyPrint();
            Map<?, ?> map = (Map<?, ?>) value;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (prettyPrint) {
                    sw.writeCharacters(EOL);
                }
                // Each entry is written as a "k" element followed at once by its "v" element;
                // reading expects the same order.
                sw.writeStartElement(MAP_KEY_TAG);
                writeInternalXml(keyType, sw, entry.getKey(), childEntities, innerStrategy);
                sw.writeEndElement();
                sw.writeStartElement(MAP_VALUE_TAG);
                writeInternalXml(valueType, sw, entry.getValue(), childEntities, innerStrategy);
                sw.writeEndElement();
            }
            if (prettyPrint && !map.isEmpty()) {
                sw.writeCharacters(EOL);
            }
        }

        @Override
        public Object deepClone(Object value, IdentityHashMap<Object, Object> clonedObjects, ConversionContext conversionContext,
                                EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
            Map<?, ?> original = (Map<?, ?>) value;
            // The copy is created and registered before the entries, so an entry that refers back
            // to this map gets the copy.
            Map<Object, Object> cloned = newMap(original);
            clonedObjects.put(value, cloned);
            EntitiesCutoffStrategy innerStrategy = strategy.getInnerStrategy();
            boolean changed = false;
            for (Map.Entry<?, ?> entry : original.entrySet()) {
                Object key = XMLConverter.this.deepClone(entry.getKey(), keyType, clonedObjects, conversionContext,
                        innerStrategy, newGuids, onlyResolveReferences);
                Object item = XMLConverter.this.deepClone(entry.getValue(), valueType, clonedObjects, conversionContext,
                        innerStrategy, newGuids, onlyResolveReferences);
                // The map counts as changed when either the key or the value was replaced by
                // cloning.
                changed |= key != entry.getKey() || item != entry.getValue();
                cloned.put(key, item);
            }
            return onlyResolveReferences && !changed ? value : cloned;
        }

        @Override
        public boolean fixUndefinedEntities(Object value, ConversionContext<TEntity, SId> conversionContext,
                                            IdentityHashSet<Object> valuesBeingFixed, EntitiesCutoffStrategy strategy) {
            EntitiesCutoffStrategy innerStrategy = strategy.getInnerStrategy();
            boolean changed = false;
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<?, ?> entry = it.next();
                // An entry whose key or value is an undefined cached entity is removed whole,
                // since a map has no slot to clear.
                if (isUndefined(entry.getKey(), conversionContext) || isUndefined(entry.getValue(), conversionContext)) {
                    it.remove();
                    changed = true;
                } else {
                    // Keys are fixed in place. A key whose hash changes because of the fix is not
                    // moved to a new position in the map.
                    changed |= XMLConverter.this.fixUndefinedEntities(entry.getKey(), conversionContext, innerStrategy, valuesBeingFixed);
                    changed |= XMLConverter.this.fixUndefinedEntities(entry.getValue(), conversionContext, innerStrategy, valuesBeingFixed);
                }
            }
            return changed;
        }

        private boolean isUndefined(Object value, ConversionContext<TEntity, SId> conversionContext) {
            return value instanceof CachedEntity && !conversionContext.isInitialized(uncheckedEntity(value));
        }

        @Override
        public void enumerateReferencedEntities(Object value, String path, IdentityHashSet<Object> processedObjects,
                                                EntitiesCutoffStrategy strategy, ReferenceVisitor<CachedEntity> visitor) {
            EntitiesCutoffStrategy innerStrategy = strategy.getInnerStrategy();
            int i = 0;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Entries are numbered in iteration order: the first entry's key is "[k0]" and its
                // value "[v0]".
                XMLConverter.this.enumerateReferencedEntities(entry.getKey(), path + "[k" + i + "]", innerStrategy, processedObjects, visitor);
                XMLConverter.this.enumerateReferencedEntities(entry.getValue(), path + "[v" + i + "]", innerStrategy, processedObjects, visitor);
                i++;
            }
        }
    }
}
