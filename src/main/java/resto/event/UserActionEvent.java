/*
 * Persisted event of an action a user did on a terminal (closing a session, a penalty, a pay-in,
 * ...): its kind, who did it (auth), on which terminal, in which cash session, with an optional
 * comment. All kinds share the UserActionEvent table, told apart by the discriminator.
 */
package resto.event;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.devices.Terminal;
import resto.front.CafeSessionProperties;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;

@Entity
@Access(AccessType.FIELD)
@Inheritance
public abstract class UserActionEvent extends RestoEvent {
    public static final Property<AuthData> AUTH = new Property<>("auth");
    public static final Property<Terminal> TERMINAL = new Property<>("terminal");
    public static final Property<CafeSessionProperties> SESSION = new Property<>("session");
    public static final Property<Guid> SESSION_ID = new Property<>("session.id");
    public static final Property<Integer> SESSION_NUMBER = new Property<>("session.number");

    private UserActionEventType eventType;

    @Embedded
    @Nullable
    private AuthData auth;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Terminal terminal;

    @Embedded
    @Nullable
    private CafeSessionProperties session;

    @DefaultNull
    @Nullable
    private String comment;

    // for hibernate
    protected UserActionEvent() {
    }

    protected UserActionEvent(@NotNull Date date, @NotNull UserActionEventType eventType, @Nullable User user,
                              @Nullable Terminal terminal, @Nullable ICafeSession session) {
        super(date);
        this.eventType = eventType;
        this.auth = user == null ? null : new AuthData(user, null);
        this.terminal = terminal;
        this.session = session == null ? null : new CafeSessionProperties(session);
    }

    /**
     * The user and the terminal are those of the current terminal session, if any.
     */
    protected UserActionEvent(@NotNull Date date, @NotNull UserActionEventType eventType, @Nullable ICafeSession session) {
        this(date, eventType, TerminalSessionImpl.getUserSafe(), currentTerminal(), session);
    }

    @Nullable
    private static Terminal currentTerminal() {
        final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        return terminalSession == null ? null : terminalSession.getTerminal();
    }

    /**
     * A user action event has no items of its own.
     */
    @Override
    public int getItemsCount() {
        return 0;
    }

    public UserActionEventType getEventType() {
        return eventType;
    }

    @Nullable
    public AuthData getAuth() {
        return auth;
    }

    @Nullable
    public User getUser() {
        return auth == null ? null : auth.getUser();
    }

    @Nullable
    public Terminal getTerminal() {
        return terminal;
    }

    @Nullable
    public CafeSessionProperties getSession() {
        return session;
    }

    public void setSession(@Nullable CafeSessionProperties session) {
        updating();
        this.session = session;
        update();
    }

    @Nullable
    public Guid getSessionId() {
        return session == null ? null : session.getId();
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        updating();
        this.comment = comment;
        update();
    }
}
