/*
 * Builds a UserEvent step by step and, unless validation is turned off, checks it against
 * EventsMetadata when it is handed out. The constructors create the event at once, default the
 * date to the terminal session's operation date, and prefill the user and terminal attributes from
 * the current session. Setters forward to the event and return the builder for chaining. getEvent
 * validates on every call and always returns the same event instance, so setter calls made
 * afterwards still change an event already handed out.
 */
package resto.event;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.devices.Terminal;

/**
 * Билдер для создания инстанса {@link resto.event.UserEvent UserEvent}.
 * Проверяет корректность создаваемого события:
 * <ul>
 *   <li>cуществует ли в конфигурации {@link EventsMetadata} событие указанного типа;
 *   <li>имеет ли событие все обязательные атрибуты;
 * </ul>
 */
public class UserEventBuilder {
    private final UserEvent event;
    private final boolean validate;

    public UserEventBuilder(String eventType) {
        this(eventType, true);
    }

    public UserEventBuilder(String eventType, boolean validate) {
        // When no date is given, it defaults to TerminalSessionImpl.getOpDate().
        this(eventType, validate, TerminalSessionImpl.getOpDate());
    }

    public UserEventBuilder(String eventType, Date date) {
        this(eventType, true, date);
    }

    public UserEventBuilder(String eventType, boolean validate, Date date) {
        event = new UserEvent(eventType, date);
        setupDefaultAttributes(event);
        this.validate = validate;
    }

    private static void setupDefaultAttributes(UserEvent event) {
        // setAttribute ignores a null value for an absent name, so if getUserSafe yields null, no
        // user attribute is added.
        event.setAttribute("user", TerminalSessionImpl.getUserSafe());
        final TerminalSession ts = TerminalSessionImpl.tryGet();
        if (ts != null) {
            final Terminal terminal = ts.getTerminal();
            if (terminal != null) {
                event.setAttribute("terminal", terminal);
            }
        }
    }

    public UserEventBuilder setAttribute(String name, @Nullable Object value) {
        event.setAttribute(name, value);

        return this;
    }

    public UserEventBuilder setAttributeIfNotSpecified(@NotNull String name, @Nullable Object value) {
        // Only fills names that are absent, so a value set earlier, including the constructor
        // defaults, wins over this one.
        if (!event.hasAttribute(name)) {
            event.setAttribute(name, value);
        }

        return this;
    }

    public UserEventBuilder setAttributeIfNeeded(@NotNull String name, @Nullable Object value, boolean isNeeded) {
        if (isNeeded) { 
            event.setAttribute(name, value);
        }
        return this;
    }
    
    public UserEvent getEvent() {
        if (validate) {
            validate();
        }

        return event;
    }

    private void validate() {
        EventsMetadata metadata = RestoServiceLocator.get(EventsMetadata.class);
        EventTypeMetadata eventType = metadata.getEventType(event.getEventType());

        // An unknown type fails first. After that, each mandatory attribute id must be present as
        // an attribute name; the values themselves are not checked.
        if (eventType == null) {
            throw RestoException.format("Unknown event type '%s'", event.getEventType());
        }

        for (EventAttributeMetadata attr : eventType.getMandatoryAttributes()) {
            if (!event.hasAttribute(attr.getId())) {
                throw RestoException.format("Event '%s' mandatory attribute '%s' is not set",
                        event.getEventType(), attr.getId());
            }
        }
    }

    @Nullable
    public UserEventAttribute getAttribute(String name) {
        return event.getAttribute(name);
    }

    public UserEventBuilder setDate(Date date) {
        // Goes through UserEvent.setDate, which also rounds the date and moves every attribute to
        // it.
        event.setDate(date);

        return this;
    }
    
    public void setDepartment(@Nullable DepartmentEntity department) {
    	// Returns nothing, unlike the other setters, so it cannot be chained.
    	event.setDepartment(department);
    }
}
