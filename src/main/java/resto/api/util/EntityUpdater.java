/*
 * Builds a partial update for an entity from named string values, letting the entity class's JAXB
 * mapping convert text into field types. The constructor indexes every declared field of the class
 * and its superclasses by name. createPatch writes each known name as a child element of an XML
 * document, unmarshals that document into a fresh instance, and reads back only the named fields
 * into a Patch. Patch.apply then copies those values onto an existing entity by reflection,
 * leaving all other fields as they were.
 */
package resto.api.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.bind.JAXB;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.dom.DOMDocument;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.XmlUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Обновлятель сущности с помощью JAXB.
 */
public class EntityUpdater<T> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final Class<T> entityClass;
    @NotNull
    private final Map<String, Field> fields;

    /**
     * Walks from entityClass up the superclass chain, stopping before Object. Subclasses are
     * visited first, so when a subclass and a superclass declare the same name, only the subclass
     * field is stored and the shadowed one cannot be patched. setAccessible is called here once so
     * later get and set calls also reach private fields.
     */
    public EntityUpdater(@NotNull Class<T> entityClass) {
        this.entityClass = entityClass;

        ImmutableMap.Builder<String, Field> builder = new ImmutableMap.Builder<>();
        Set<String> seenNames = Sets.newHashSet();

        Class<?> clazz = entityClass;
        while (clazz != Object.class) {
            for (Field field : clazz.getDeclaredFields()) {
                field.setAccessible(true);
                if (seenNames.add(field.getName())) {
                    builder.put(field.getName(), field);
                }
            }
            clazz = clazz.getSuperclass();
        }

        fields = builder.build();
    }

    /**
     * Passes no XML predicate and no overrides, so every value is written as plain element text.
     */
    public void update(@NotNull T entity, @NotNull Map<String, List<String>> parameters) {
        Patch patch = createPatch(parameters, null, null);

        patch.apply(entity);
    }

    /**
     * parseXmlPredicate and fieldValuesOverride may be null. An override is used only for a field
     * name that is absent from parameters: with parameters {name} and overrides {name: "x", code:
     * "y"}, only code is taken from the overrides.
     */
    public Patch createPatch(
            Map<String, List<String>> parameters,
            Predicate<Field> parseXmlPredicate, Map<String, String> fieldValuesOverride) {
        try {
            Set<Field> patchingFields = Sets.newHashSet();

            DOMDocument doc = new DOMDocument(entityClass.getSimpleName());
            doc.addElement(entityClass.getSimpleName());

            for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
                String name = parameter.getKey();
                Field field = fields.get(name);

                // Unknown names are logged and skipped rather than failing the whole patch.
                if (field == null) {
                    LOG.warn.format("Entity field '%s' not found.", name);
                    continue;
                }

                patchingFields.add(field);

                if (parseXmlPredicate != null && parseXmlPredicate.test(field)) {
                    // Значение само является XML: переносим содержимое его корня внутрь элемента поля
                    for (String value : parameter.getValue()) {
                        // Each value gets its own element, so a list of three values produces
                        // three sibling elements with the field's name.
                        Element placeHolder = doc.getRootElement().addElement(name);

                        Element contentRoot = XmlUtil.parseXml(value).getRootElement();
                        for (@SuppressWarnings("unchecked") Iterator<Node> iterator = contentRoot.nodeIterator(); iterator.hasNext(); ) {
                            Node contentNode = iterator.next();

                            // The copy is detached so it has no parent, because dom4j refuses to
                            // add a node that already belongs to another element.
                            Node detachedNode = (Node) contentNode.clone();
                            detachedNode.detach();

                            placeHolder.add(detachedNode);
                        }
                    }
                }
                else {
                    for (String value : parameter.getValue()) {
                        doc.getRootElement()
                                .addElement(name)
                                .setText(value);
                    }
                }
            }

            if (fieldValuesOverride != null) {
                for (Map.Entry<String, String> entry : fieldValuesOverride.entrySet()) {
                    Field field = fields.get(entry.getKey());

                    if (field == null || parameters.containsKey(entry.getKey())) {
                        continue;
                    }

                    patchingFields.add(field);
                    doc.getRootElement().addElement(entry.getKey()).setText(entry.getValue());
                }
            }

            // Only the elements added above are present, so fields that were not named keep
            // whatever the fresh instance holds; those values are never read.
            T entity = JAXB.unmarshal(new StringReader(doc.asXML()), entityClass);

            Patch patch = new Patch();

            for (Field field : patchingFields) {
                patch.put(field, field.get(entity));
            }

            return patch;
        }
        catch (IllegalAccessException e) {
            // Reading a field can raise IllegalAccessException even though setAccessible was
            // called in the constructor.
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Inner class, so a Patch is bound to its updater's entity type. Its map is filled only
     * through the private put, which createPatch uses.
     */
    public class Patch {
        private final Map<Field, Object> changes = Maps.newHashMap();

        private Object put(Field key, Object value) {
            return changes.put(key, value);
        }

        /**
         * Fields are set in HashMap order. The first failing set stops the loop and raises a
         * wrapped exception, and fields already set before it keep their new values.
         */
        public void apply(T entity) {
            for (Map.Entry<Field, Object> changeItem : changes.entrySet()) {
                Field field = changeItem.getKey();
                Object value = changeItem.getValue();

                try {
                    field.set(entity, value);
                }
                catch (Exception e) {
                    throw RestoException.wrap(e).format(
                            "Unable to patch object %s. Error setting value of field %s to %s",
                            entity, field, value);
                }
            }
        }
    }
}
