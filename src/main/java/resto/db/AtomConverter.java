/*
 * Converter of an atomic value: a value written as the element's text alone (strings, numbers,
 * booleans, dates, ids, ...). Atoms hold no entities, so fixing and enumerating references do nothing;
 * deep cloning copies only mutable atoms.
 */
package resto.db;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.collect.IdentityHashSet;

/**
 * Values come in as Object and are cast with atomClass in write and deepClone. A value of another
 * class fails there with ClassCastException.
 */
public abstract class AtomConverter<T> implements FieldConverter<Entity, Object> {

    @NotNull
    private final Class<T> atomClass;

    protected AtomConverter(@NotNull Class<T> atomClass) {
        this.atomClass = atomClass;
    }

    /**
     * A converter from the two text functions; copy makes the clone of a mutable value.
     */
    @NotNull
    public static <T> AtomConverter<T> of(@NotNull Class<T> atomClass, @NotNull Function<T, String> format,
                                         @NotNull Function<String, T> parse, @NotNull UnaryOperator<T> copy) {
        // The anonymous subclass only forwards each call to the matching function, so the
        // functions define all parsing, formatting and copying.
        return new AtomConverter<T>(atomClass) {
            @Override
            public String toString(T value) {
                return format.apply(value);
            }

            @Override
            public T fromString(String text) {
                return parse.apply(text);
            }

            @Override
            protected T copy(T value) {
                return copy.apply(value);
            }
        };
    }

    @NotNull
    public static <T> AtomConverter<T> of(@NotNull Class<T> atomClass, @NotNull Function<T, String> format,
                                         @NotNull Function<String, T> parse) {
        // With identity copy, deepClone hands back the same instance. This suits immutable atoms
        // such as String, but a mutable atom would be shared between original and clone.
        return of(atomClass, format, parse, UnaryOperator.identity());
    }

    @NotNull
    public Class<T> getAtomClass() {
        return atomClass;
    }

    /**
     * This overloads Object.toString(); the no-argument form below describes the converter, not a
     * value.
     */
    public abstract String toString(T value);

    public abstract T fromString(String text);

    /**
     * By default a clone is the same object. Mutable atoms must supply a copy (through the
     * four-argument of) so that clones do not share state.
     */
    protected T copy(T value) {
        return value;
    }

    @Override
    public Object read(XMLStreamReader reader, Map<Guid, Entity> childEntities, ConversionContext<Entity, Object> conversionContext,
                       EntitiesCutoffStrategy strategy) throws XMLStreamException {
        // getElementText reads the text content and leaves the reader at the end tag. It throws
        // XMLStreamException when the element holds a child element instead of text alone.
        String text = reader.getElementText();
        try {
            return fromString(text);
        } catch (RuntimeException e) {
            // Only RuntimeExceptions from fromString are wrapped. The message names the element,
            // the atom class and the raw text, e.g. "Cannot parse value of node <sum> as
            // BigDecimal: 'abc'".
            throw RestoException.wrap(e).format("Cannot parse value of node <%s> as %s: '%s'",
                    reader.getLocalName(), atomClass.getSimpleName(), text);
        }
    }

    @Override
    public void write(XMLStreamWriter sw, Object value, InternalEntitiesCache<Entity> childEntities,
                      EntitiesCutoffStrategy strategy) throws XMLStreamException {
        // writeCharacters escapes markup characters, so fromString later receives exactly the text
        // toString produced.
        sw.writeCharacters(toString(atomClass.cast(value)));
    }

    @Override
    public Object deepClone(Object value, IdentityHashMap<Object, Object> clonedObjects, ConversionContext conversionContext,
                            EntitiesCutoffStrategy strategy, boolean newGuids, boolean onlyResolveReferences) {
        // When only references are resolved, nothing is copied at all; otherwise copy decides
        // whether a new object is made.
        return onlyResolveReferences ? value : copy(atomClass.cast(value));
    }

    @Override
    public boolean fixUndefinedEntities(Object value, ConversionContext<Entity, Object> conversionContext,
                                        IdentityHashSet<Object> valuesBeingFixed, EntitiesCutoffStrategy strategy) {
        // False because an atom holds no entity references, so there is never anything to fix.
        return false;
    }

    @Override
    public void enumerateReferencedEntities(Object value, String path, IdentityHashSet<Object> processedObjects,
                                            EntitiesCutoffStrategy strategy, XMLConverter.ReferenceVisitor<CachedEntity> visitor) {
        // atoms refer to no entity
    }

    @Override
    public String toString() {
        // Prints the full class name, e.g. AtomConverter{java.lang.String}.
        return "AtomConverter{" + atomClass.getName() + '}';
    }
}
