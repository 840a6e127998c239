/*
 * Reads the body of an RPC call: a root element whose children are the method's arguments, each
 * named as its @Arg, and the special arguments (SpecialArg names). Arguments are deserialized by
 * the XMLConverter in one conversion context, so references between them resolve, and checked
 * together at the end; arguments left out are null (the default value for primitives). Unknown
 * elements are skipped.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntityManager;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.utils.log4j.RestoLogger;

/**
 * One reader serves one method and one request stream. Call read() once; only after that do the
 * getters hold results, and before it the argument array holds only nulls and the maps are empty.
 * read() places each argument in methodArgs by the position of its name. Special arguments go only
 * to a separate enum map and never into methodArgs. getMethodArgs returns the live array, while
 * the map getters return read-only views.
 */
public class ServiceParamsReader {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final Method method;
    @NotNull
    private final String[] argumentNames;
    @NotNull
    private final XMLStreamReader reader;
    @NotNull
    private final EntityManager entityManager;

    @NotNull
    private final Object[] methodArgs;
    private final Map<String, Object> argumentMap = new LinkedHashMap<>();
    private final Map<SpecialArg, Object> specialArgs = new EnumMap<>(SpecialArg.class);
    private long deserializationTime;

    public ServiceParamsReader(@NotNull Method method, @NotNull String[] argumentNames, @NotNull XMLStreamReader reader,
                               @NotNull EntityManager entityManager) {
        this.method = method;
        this.argumentNames = argumentNames;
        this.reader = reader;
        this.entityManager = entityManager;
        // The array is sized to all parameters, not to argumentNames, so a parameter past the last
        // name gets only null or a primitive default.
        this.methodArgs = new Object[method.getParameterCount()];
    }

    public void read() {
        final long start = System.nanoTime();
        final Type[] argumentTypes = method.getGenericParameterTypes();
        // Maps each name to its position, for example {"id","items"} gives id→0 and items→1; a
        // duplicate name keeps its last index.
        final Map<String, Integer> argumentIndexes = new HashMap<>();
        for (int i = 0; i < argumentNames.length; i++) {
            argumentIndexes.put(argumentNames[i], i);
        }
        final UpdatableConversionContext conversionContext = UpdatableConversionContext.newInstance(entityManager);
        try {
            // Moves to the first start element, the root, whose own name is never checked; the
            // next call to next() then steps into its children.
            while (reader.hasNext() && reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                reader.next();
            }
            while (reader.hasNext()) {
                final int event = reader.next();
                // This relies on each branch below leaving the reader on the child's end tag, so
                // that the next END_ELEMENT seen here is the root's closing tag.
                if (event == XMLStreamConstants.END_ELEMENT || event == XMLStreamConstants.END_DOCUMENT) {
                    break;
                }
                if (event != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                final String name = reader.getLocalName();
                final Integer index = argumentIndexes.get(name);
                // A name that is both a parameter name and a special argument goes to the
                // parameter, because index is checked first.
                final SpecialArg specialArg = SpecialArg.byName(name);
                if (index != null) {
                    // Each argument gets a fresh map, and a repeated element overwrites the value
                    // read earlier.
                    methodArgs[index] = XMLConverter.INSTANCE.deserialize(argumentTypes[index], reader, new HashMap<>(),
                            conversionContext, EntitiesCutoffStrategies.getPersistedEntityStrategy());
                } else if (specialArg != null) {
                    // getElementText needs text-only content and leaves the reader on the
                    // element's end tag.
                    final String text = reader.getElementText();
                    try {
                        specialArgs.put(specialArg, specialArg.parseValue(text));
                    } catch (IllegalArgumentException e) {
                        throw RestoException.wrap(e).format("Bad value of special argument %s: '%s'", name, text);
                    }
                } else {
                    LOG.debug.format("Unknown argument '%s' of %s is skipped", name, method);
                    skipElement();
                }
            }
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot read arguments of %s", method);
        }
        conversionContext.assertContextIsValid();

        final Class<?>[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < methodArgs.length; i++) {
            // A missing primitive is zeroed because reflective invocation rejects null for a
            // primitive parameter.
            if (methodArgs[i] == null && parameterTypes[i].isPrimitive()) {
                methodArgs[i] = defaultValue(parameterTypes[i]);
            }
            // Parameters without a name are left out of the map, and the LinkedHashMap keeps them
            // in parameter order.
            if (i < argumentNames.length) {
                argumentMap.put(argumentNames[i], methodArgs[i]);
            }
        }
        // The time includes scanning, deserializing, the context check and the defaults above.
        deserializationTime = System.nanoTime() - start;
    }

    /**
     * Leaves the reader on the end of the current element.
     */
    private void skipElement() throws XMLStreamException {
        // Depth starts at 1 because the start tag has already been read; for <x><y/></x> the depth
        // goes 2, 1, then 0 at </x>.
        int depth = 1;
        while (depth > 0 && reader.hasNext()) {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
    }

    @NotNull
    private static Object defaultValue(@NotNull Class<?> primitive) {
        if (primitive == boolean.class) return Boolean.FALSE;
        if (primitive == char.class) return '\0';
        if (primitive == byte.class) return (byte) 0;
        if (primitive == short.class) return (short) 0;
        if (primitive == int.class) return 0;
        if (primitive == long.class) return 0L;
        if (primitive == float.class) return 0F;
        // Only double remains once the seven other primitive types are ruled out.
        return 0D;
    }

    /**
     * The arguments in the method's parameter order.
     */
    @NotNull
    public Object[] getMethodArgs() {
        return methodArgs;
    }

    /**
     * The arguments by their names, for logs and monitoring.
     */
    @NotNull
    public Map<String, Object> getArgumentMap() {
        return Collections.unmodifiableMap(argumentMap);
    }

    @NotNull
    public Map<SpecialArg, Object> getSpecialArgs() {
        return Collections.unmodifiableMap(specialArgs);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getSpecialArg(@NotNull SpecialArg arg) {
        // Returns null when the argument was absent; a T that does not match the stored type fails
        // with ClassCastException where the caller assigns the result.
        return (T) specialArgs.get(arg);
    }

    /**
     * Nanoseconds spent by read().
     */
    public long getDeserializationTime() {
        return deserializationTime;
    }
}
