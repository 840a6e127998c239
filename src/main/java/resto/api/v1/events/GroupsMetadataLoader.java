/*
 * Builds the events metadata of the events API (groups of event types with their localized
 * names) from the event groups available in this installation.
 */
package resto.api.v1.events;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.api.v1.events.dto.Group;
import resto.api.v1.events.dto.Type;
import resto.core.RestoServiceLocator;
import resto.event.EventGroupMetadata;
import resto.event.EventTypeMetadata;
import resto.event.EventsMetadata;

public final class GroupsMetadataLoader {

    private GroupsMetadataLoader() {
    }

    /**
     * A new list on each call, in the order of the available groups.
     */
    @NotNull
    public static List<Group> getGroup() {
        return RestoServiceLocator.get(EventsMetadata.class).getAvailableEventGroups().stream()
                .map(GroupsMetadataLoader::toGroup)
                .collect(Collectors.toList());
    }

    @NotNull
    private static Group toGroup(@NotNull EventGroupMetadata groupMetadata) {
        final Group group = new Group();
        group.setId(groupMetadata.getId());
        group.setName(groupMetadata.getName());
        group.setTypes(groupMetadata.getEventTypes().stream()
                .map(GroupsMetadataLoader::toType)
                .collect(Collectors.toList()));
        return group;
    }

    @NotNull
    private static Type toType(@NotNull EventTypeMetadata typeMetadata) {
        final Type type = new Type();
        type.setId(typeMetadata.getId());
        type.setName(typeMetadata.getName());
        return type;
    }
}
