/*
 * Tells whether two states of an entity differ only in system fields: the revision counter, the
 * node that made the last change, the creation/modification stamps, the local id and the revision
 * part. Both states are written by XMLConverter (referenced root entities appear as references),
 * the elements of system fields are removed at every depth (owned items carry the same stamps) and
 * the remaining trees are compared. A change that touches only system fields is not a business
 * change: it needs no new revision and may be left out on commit.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

import resto.utils.log4j.RestoLogger;

public class SystemOnlyChangesFilter {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Names of the fields that are maintained by the system and carry no business data. */
    public static final Set<String> SYSTEM_FIELDS = Collections.unmodifiableSet(new HashSet<>(List.of(
            "revision",
            "lastModifyNode",
            "modified",
            "created",
            "userCreatedId",
            "userModifiedId",
            "localId",
            "revisionPart")));

    public SystemOnlyChangesFilter() {
    }

    /**
     * True when both entities are the same object, or are of the same class with the same id and
     * the same values of all fields except the system ones.
     *
     * @param logDifference log both states at debug level when they differ
     */
    public boolean isBusinessFieldsEqual(@Nullable CachedEntity first, @Nullable CachedEntity second, boolean logDifference) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        if (first.getClass() != second.getClass() || !first.getId().equals(second.getId())) {
            return false;
        }
        String firstXml = toBusinessXml(first);
        String secondXml = toBusinessXml(second);
        boolean equal = firstXml.equals(secondXml);
        if (!equal && logDifference && LOG.isDebugEnabled()) {
            LOG.debug(String.format("Business fields of %s differ:%n%s%n%s", first,
                    XMLConverter.INSTANCE.getXml(first.getClass(), first),
                    XMLConverter.INSTANCE.getXml(second.getClass(), second)));
        }
        return equal;
    }

    /**
     * True when the entity changed between the two states, but only in its system fields.
     */
    public boolean isSystemOnlyChange(@NotNull CachedEntity before, @NotNull CachedEntity after) {
        return before != after && isBusinessFieldsEqual(before, after, false);
    }

    public static boolean isSystemField(@NotNull String fieldName) {
        return SYSTEM_FIELDS.contains(fieldName);
    }

    @NotNull
    private static String toBusinessXml(@NotNull CachedEntity entity) {
        Document document = XMLConverter.INSTANCE.getDocument(entity.getClass(), entity);
        removeSystemFields(document.getRootElement());
        return document.getRootElement().asXML();
    }

    private static void removeSystemFields(@NotNull Element element) {
        List<Node> toRemove = new ArrayList<>();
        boolean hasChildElements = !element.elements().isEmpty();
        for (Node child : element.content()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) child;
                if (isSystemField(childElement.getName())) {
                    toRemove.add(childElement);
                } else {
                    removeSystemFields(childElement);
                }
            } else if (hasChildElements && child.getNodeType() == Node.TEXT_NODE && child.getText().trim().isEmpty()) {
                // whitespace between elements (pretty print) carries no data
                toRemove.add(child);
            }
        }
        for (Node node : toRemove) {
            element.remove(node);
        }
    }
}
