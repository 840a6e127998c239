/*
 * Converts server-side UserEvent objects into Event DTOs in one direction only; the reverse
 * operations of AbstractObjectsMapper throw.
 */
package resto.api.v1.events.dto;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.api.util.AbstractObjectsMapper;
import resto.chain.corporation.DepartmentEntity;
import resto.event.UserEvent;

public class EventMapper extends AbstractObjectsMapper<UserEvent, Event> {
    @NotNull
    @Override
    public UserEvent createPrimary() {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public Event createSecondary() {
        return new Event();
    }

    @Override
    public void copyForward(@NotNull UserEvent src, @NotNull Event dest) {
        // The source must have a non-null id, since toUUID is called on it directly.
        dest.setId(src.getId().toUUID());
        dest.setDate(src.getDate());
        dest.setType(src.getEventType());
        DepartmentEntity department = src.getDepartment();
        // A missing department yields a null departmentId rather than an error.
        dest.setDepartmentId(department != null ? department.getDepartmentId() : null);
        // Each attribute is rebuilt through the EventAttribute constructor, which turns its value
        // into a string, formatting dates and turning null into an empty string.
        dest.setAttributes(
                src.getAttributes().stream()
                        .map(attr -> new EventAttribute(
                                attr.getName(),
                                attr.getValue(),
                                attr.getType()
                        ))
                        .collect(Collectors.toList())
        );
    }

    @Override
    public void copyBackward(@NotNull Event src, @NotNull UserEvent dest) {
        throw new UnsupportedOperationException();
    }
}
