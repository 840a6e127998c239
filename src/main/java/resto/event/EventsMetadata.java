/*
 * Loads the event groups, types and attributes declared as beans in /spring/events.xml and serves
 * localized views of them. The constructor collects the groups, gathers their types (unique by id)
 * and attributes, and rejects any type bean not reachable through a group. Each public getter
 * rebuilds copies on every call: attributes are named first, then types are copied against the
 * named attributes, then groups against both. Along the way, setNameAndFilter drops anything whose
 * localized name is blank. Only getEventType and toString expose the configured objects directly.
 */
package resto.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.brand.out.BrandInfo;
import resto.localization.MessageSourceAdapter;

public class EventsMetadata {
    static final String EVENT_GROUP_PREFIX = "EventGroup_";
    static final String EVENT_TYPE_PREFIX = "EventType_";
    static final String EVENT_ATTRIBUTE_PREFIX = "EventAttribute_";

    /**
     * Keyed by type id in first-seen order across groups, and holding the same objects as the
     * group beans.
     */
    private final LinkedHashMap<String, EventTypeMetadata> eventTypes;
    /**
     * Union of every kept type's mandatory and optional attributes and every group's common
     * attributes.
     */
    private final LinkedHashSet<EventAttributeMetadata> eventAttributes;
    private final List<EventGroupMetadata> eventGroups;
    @NotNull
    private final MessageSourceAdapter messageSourceAdapter;

    public EventsMetadata(@NotNull MessageSourceAdapter messageSourceAdapter) {
        eventTypes = Maps.newLinkedHashMap();
        eventAttributes = Sets.newLinkedHashSet();
        eventGroups = Lists.newArrayList();
        this.messageSourceAdapter = messageSourceAdapter;

        ClassPathXmlApplicationContext eventsMetadataContext = new ClassPathXmlApplicationContext(new String[]{"/spring/events.xml"}, true);

        Map<String, EventGroupMetadata> groups = eventsMetadataContext.getBeansOfType(EventGroupMetadata.class);

        eventGroups.addAll(groups.values());

        for (EventGroupMetadata group : eventGroups) {
            for (EventTypeMetadata type : group.getEventTypes()) {
                // Only the first type seen with a given id is kept, and only its attributes are
                // gathered; a later type with the same id adds nothing.
                if (!eventTypes.containsKey(type.getId())) {
                    eventTypes.put(type.getId(), type);
                    eventAttributes.addAll(type.getMandatoryAttributes());
                    eventAttributes.addAll(type.getOptionalAttributes());
                }
            }

            // Common attributes are gathered for every group, including groups that brought no new
            // type.
            eventAttributes.addAll(group.getCommonAttributes());
        }

        // В случае, если хоть один тип события не принадлежит ни одной группе - исключаем неправильную конфигурацию.
        Map<String, EventTypeMetadata> types = eventsMetadataContext.getBeansOfType(EventTypeMetadata.class);
        eventsMetadataContext.close();

        for (EventTypeMetadata eventTypeMetadata : types.values()) {
            if (!eventTypes.containsValue(eventTypeMetadata)) {
                throw RestoException.format("Type does not belong to any group: %s", new Object[]{eventTypeMetadata.getId()});
            }
        }
    }

    @NotNull
    private Map<String, EventAttributeMetadata> getLocalizedAttributes() {
        // Keyed by id in a HashMap, so the returned views do not keep the configured order.
        Map<String, EventAttributeMetadata> result = Maps.newHashMap();

        for (EventAttributeMetadata attr : eventAttributes) {
            setNameAndFilter(EVENT_ATTRIBUTE_PREFIX, attr.getCopy(), result);
        }

        return result;
    }

    @NotNull
    private Map<String, EventTypeMetadata> getLocalizedTypes() {
        Map<String, EventAttributeMetadata> localizedAttributes = getLocalizedAttributes();
        return getLocalizedTypes(localizedAttributes);
    }

    /**
     * Because types are copied against localizedAttributes, each returned type lists only
     * attributes that got a non-blank name.
     */
    private Map<String, EventTypeMetadata> getLocalizedTypes(@NotNull Map<String, EventAttributeMetadata> localizedAttributes) {
        Map<String, EventTypeMetadata> result = Maps.newHashMap();

        for (EventTypeMetadata type : Lists.newArrayList(eventTypes.values())) {
            setNameAndFilter(EVENT_TYPE_PREFIX, type.getCopy(localizedAttributes), result);
        }

        return result;
    }

    @NotNull
    private Map<String, EventGroupMetadata> getLocalizedGroups() {
        Map<String, EventGroupMetadata> result = Maps.newHashMap();
        // Attributes and types are built once and shared here, so every group copy and the types
        // inside it refer to the same localized objects.
        Map<String, EventAttributeMetadata> localizedAttributes = getLocalizedAttributes();
        Map<String, EventTypeMetadata> localizedTypes = getLocalizedTypes(localizedAttributes);

        for (EventGroupMetadata group : eventGroups) {
            // result also serves as the groupsCopy map, so a parent already accepted earlier in
            // the loop is reused instead of being copied again.
            setNameAndFilter(EVENT_GROUP_PREFIX, group.getCopy(localizedAttributes, localizedTypes, result), result);
        }

        return result;
    }

    /**
     * Looks up the message under prefix plus id (for example EventType_ followed by the type id)
     * and replaces ${...} placeholders from BrandInfo.REPLACEMENT_MAP. The object is stored under
     * its id only if the resulting name has non-whitespace text, though the name is set even on
     * objects that are left out.
     */
    private <T extends EventMetadata> void setNameAndFilter(@NotNull String prefix, @NotNull T metadata, @NotNull Map<String, T> filteredMetadata) {
        String localizedName = messageSourceAdapter.getMessage(prefix + metadata.getId());
        String brandedName = StrSubstitutor.replace(localizedName, BrandInfo.REPLACEMENT_MAP, "${", "}");
        metadata.setName(brandedName);
        if (StringUtils.hasText(metadata.getName())) {
            filteredMetadata.put(metadata.getId(), metadata);
        }
    }

    /**
     * Возвращает типы событий, доступные в данной инсталляции.
     *
     * @return неизменяемая коллекция типов событий, доступных в этой инсталляции
     */
    @NotNull
    public Collection<EventTypeMetadata> getAvailableEventTypes() {
        return Collections.unmodifiableCollection(getLocalizedTypes().values());
    }

    /**
     * Возвращает id типов событий, доступных в данной инсталляции.
     *
     * @return неизменяемая коллекция id типов событий, доступных в этой инсталляции
     */
    @NotNull
    public Collection<String> getAvailableEventTypeIds() {
        return Collections.unmodifiableCollection(getLocalizedTypes().keySet());
    }

    /**
     * Возвращает id типов событий, доступных в данной инсталляции для подписки указанного уровня важности.
     * Типы событий возвращаются те в которых важность события не быть ниже указанного уровня важности.
     *
     * @return неизменяемая коллекция id типов событий, доступных в этой инсталляции для указанного уровня важности
     */
    @NotNull
    public Collection<String> getAvailableEventTypeIds(UserEventSeverity severity) {
        // A type is kept when its severity is at least severity.getValue(): with a value of 2,
        // types of severity 2 and 3 pass and severity 1 does not. A null severity throws
        // NullPointerException as soon as any type is tested.
        Set<String> result = getLocalizedTypes().entrySet().stream().filter(
                (type) -> type.getValue().getSeverity() >= severity.getValue())
                .map(type -> type.getKey()).collect(Collectors.toSet());
                return Collections.unmodifiableCollection(result);
    }

    /**
     * Возвращает атрибуты событий, доступные в данной инсталляции.
     *
     * @return неизменяемая коллекция атрибутов событий, доступных в этой инсталляции
     */
    @NotNull
    public Collection<EventAttributeMetadata> getAvailableEventAttributes() {
        return Collections.unmodifiableCollection(getLocalizedAttributes().values());
    }

    /**
     * Возвращает группы событий, доступные в данной инсталляции.
     *
     * @return неизменяемая коллекция групп событий, доступных в этой инсталляции
     */
    @NotNull
    public Collection<EventGroupMetadata> getAvailableEventGroups() {
        return Collections.unmodifiableCollection(getLocalizedGroups().values());
    }

    @Override
    public String toString() {
        return "events: " + eventTypes + " attributes: " + eventAttributes;
    }

    /**
     * Returns the configured object with its configured name, not a localized copy, and returns it
     * even when its localized name is blank; an unknown id gives null.
     */
    public EventTypeMetadata getEventType(String eventType) {
        return eventTypes.get(eventType);
    }

    /**
     * Keeps the order of original, replaces each element with the object stored under the same id
     * in copy, and drops ids that copy lacks. For example, original [A, B, C] with copy holding A
     * and C yields the copy's A and C.
     */
    static <T extends EventMetadata> List<T> getFilteredByIds(Collection<T> original, Map<String, T> copy) {
        List<T> result = Lists.newLinkedList();
        for (T metadata : original) {
            if (copy.containsKey(metadata.getId())) {
                result.add(copy.get(metadata.getId()));
            }
        }
        return result;
    }
}
