/*
 * Reads and writes the child elements of a compound object: one element per registered name, holding
 * a value of the element's type. Reading matches elements by name or old name, skips the elements of
 * obsolete fields and fails on unknown ones; a field marked @IgnoreParseError is left null when its
 * value can't be read. Writing puts every element in order, null values included.
 */
package resto.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.reflect.GenericType;

public class XmlCompoundHelper<TEntity extends Entity, SId> {

    @NotNull
    private final XMLConverter<TEntity, SId> xmlConverter;
    /** Names the owner in messages. */
    @NotNull
    private final String description;

    private final List<Element> elements = new ArrayList<>();
    private final Map<String, Integer> indexByName = new HashMap<>();
    private final Set<String> obsoleteNames = new HashSet<>();

    public XmlCompoundHelper(@NotNull XMLConverter<TEntity, SId> xmlConverter, @NotNull String description) {
        this.xmlConverter = xmlConverter;
        this.description = description;
    }

    /**
     * Registers the next element; oldName, when given, is also accepted on reading.
     */
    public void addElement(@NotNull String name, @NotNull Type type, @Nullable Field field, @Nullable String oldName) {
        int index = elements.size();
        putName(name, index);
        if (oldName != null && !oldName.isEmpty()) {
            putName(oldName, index);
        }
        elements.add(new Element(name, type, field));
    }

    private void putName(String name, int index) {
        if (indexByName.putIfAbsent(name, index) != null) {
            throw RestoException.format("Duplicate element <%s> in %s", name, description);
        }
    }

    public void addObsoleteElement(@NotNull String name) {
        // A name still declared as an element (e.g. a field kept for old clients) stays an element.
        if (!indexByName.containsKey(name)) {
            obsoleteNames.add(name);
        }
    }

    /**
     * Replaces the declared type of an element, e.g. for a field declared as Object.
     */
    public void setElementType(@NotNull String name, @NotNull Type type) {
        Integer index = indexByName.get(name);
        if (index == null) {
            throw RestoException.format("No element <%s> in %s", name, description);
        }
        Element element = elements.get(index);
        elements.set(index, new Element(element.name, type, element.field));
    }

    /**
     * Checks that a converter can be made for every element of a concrete type.
     */
    public void validate() {
        for (Element element : elements) {
            Class<?> rawType = GenericType.of(element.type).getRawType();
            if (rawType.isInterface() || Modifier.isAbstract(rawType.getModifiers()) || rawType == Object.class) {
                continue; // the concrete class comes with each value
            }
            try {
                xmlConverter.getConverter(element.type);
            } catch (RuntimeException e) {
                if (!element.ignoresParseError(e)) {
                    throw RestoException.wrap(e).format("Element <%s> of %s can't be converted", element.name, description);
                }
            }
        }
    }

    /**
     * Reads the child elements of the element the reader stands on into the slots of values; the
     * reader is left on the end of that element.
     */
    public void read(XMLStreamReader reader, Map<Guid, Entity> childEntities, ConversionContext<TEntity, SId> conversionContext,
                     List<Object> values, EntitiesCutoffStrategy strategy) {
        try {
            EntitiesCutoffStrategy innerStrategy = strategy.getInnerStrategy();
            if (!XMLConverter.toFirstChild(reader)) {
                return;
            }
            do {
                String name = reader.getLocalName();
                Integer index = indexByName.get(name);
                if (index == null) {
                    if (!obsoleteNames.contains(name)) {
                        throw RestoException.format("Unknown element <%s> in %s", name, description);
                    }
                    XMLConverter.skipElement(reader);
                    continue;
                }
                Element element = elements.get(index);
                try {
                    values.set(index, xmlConverter.deserialize(element.type, reader, childEntities, conversionContext, innerStrategy));
                } catch (RuntimeException e) {
                    // the value is dropped only when nothing of it has been read yet
                    if (element.ignoresParseError(e) && reader.isStartElement() && name.equals(reader.getLocalName())) {
                        XMLConverter.skipElement(reader);
                        values.set(index, null);
                    } else {
                        throw RestoException.wrap(e).format("Cannot read element <%s> of %s", name, description);
                    }
                }
            } while (XMLConverter.toNextSibling(reader));
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot read %s", description);
        }
    }

    /**
     * Writes one child element per value, in the order of the elements.
     */
    public void write(Object[] values, XMLStreamWriter sw, InternalEntitiesCache<Entity> childEntities,
                      EntitiesCutoffStrategy strategy) throws XMLStreamException {
        EntitiesCutoffStrategy innerStrategy = strategy.getInnerStrategy();
        boolean prettyPrint = strategy.isPrettyPrint();
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            if (prettyPrint) {
                sw.writeCharacters(XMLConverter.EOL);
            }
            sw.writeStartElement(element.name);
            xmlConverter.writeInternalXml(element.type, sw, values[i], childEntities, innerStrategy);
            sw.writeEndElement();
        }
        if (prettyPrint && !elements.isEmpty()) {
            sw.writeCharacters(XMLConverter.EOL);
        }
    }

    private static final class Element {
        final String name;
        final Type type;
        @Nullable
        final Field field;

        Element(String name, Type type, @Nullable Field field) {
            this.name = name;
            this.type = type;
            this.field = field;
        }

        boolean ignoresParseError(RuntimeException e) {
            IgnoreParseError annotation = field != null ? field.getAnnotation(IgnoreParseError.class) : null;
            if (annotation == null) {
                return false;
            }
            if (annotation.message().isEmpty()) {
                return true;
            }
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (StringUtils.contains(t.getMessage(), annotation.message())) {
                    return true;
                }
            }
            return false;
        }
    }
}
