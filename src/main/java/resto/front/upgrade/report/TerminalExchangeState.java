/*
 * Records, per terminal, the state of its data exchange: its version, its last activity, its
 * entity update date and revision, the outcome of its queue imports and its current cafe sessions.
 * Each field is paired with a getter and a setter. Every setter places the assignment between
 * updating() and update(), inherited from CachedEntity. The terminal is fixed at construction, and only it and the
 * last import date appear in the string form.
 */
package resto.front.upgrade.report;

import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.devices.Terminal;
import resto.front.CafeSessionProperties;

/**
 * Field access means persistence reads and writes the fields directly, so logic added to getters
 * or setters is not applied when entities are loaded or saved.
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
public class TerminalExchangeState extends CachedEntity {

    /**
     * Stored through ReferenceEntityType as a reference to the terminal entity; being final, it is
     * assigned exactly once in each constructor.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Terminal terminal;

    @Nullable
    private String terminalVersion;

    /**
     * Dates are stored through LocalDateTimeType and stay null until first set.
     */
    @Type(type = "resto.db.hibernate.type.LocalDateTimeType")
    @Nullable
    private LocalDateTime lastActivityDate;

    @Type(type = "resto.db.hibernate.type.LocalDateTimeType")
    @Nullable
    private LocalDateTime entitiesUpdateDate;

    /**
     * A primitive, so it reads 0 before any revision is set, whereas queuePendingCount is an
     * Integer and can be null.
     */
    private int entitiesUpdateRevision;

    @Type(type = "resto.db.hibernate.type.LocalDateTimeType")
    @Nullable
    private LocalDateTime queueImportSuccessDate;

    @Type(type = "resto.db.hibernate.type.LocalDateTimeType")
    @Nullable
    private LocalDateTime queueImportLastDate;

    /**
     * The "text" type holds error messages and stack traces that may be long.
     */
    @Type(type = "text")
    @Nullable
    private String queueImportErrorMessage;

    @Type(type = "text")
    @Nullable
    private String queueImportErrorStacktrace;

    @Nullable
    private Integer queuePendingCount;

    /**
     * The whole list is serialized as XML into one value; the parameters name the owning class and
     * field for that serializer.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "TerminalExchangeState"),
                    @Parameter(name = "fieldName", value = "currentSessions")
            }
    )
    @Nullable
    private List<CafeSessionProperties> currentSessions;

    /**
     * The final field must be assigned in every constructor, so this argument-less one gives it
     * null.
     */
    @ConstructorWithoutArgs
    protected TerminalExchangeState() {
        this.terminal = null;
    }

    public TerminalExchangeState(@org.jetbrains.annotations.NotNull Guid id,
                                 @org.jetbrains.annotations.NotNull Terminal terminal) {
        super(id);
        this.terminal = terminal;
    }

    /**
     * Always reports zero items for this entity.
     */
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public Terminal getTerminal() {
        return terminal;
    }

    @Nullable
    public String getTerminalVersion() {
        return terminalVersion;
    }

    public void setTerminalVersion(@Nullable String terminalVersion) {
        updating();
        this.terminalVersion = terminalVersion;
        update();
    }

    @Nullable
    public LocalDateTime getLastActivityDate() {
        return lastActivityDate;
    }

    /**
     * The parameter is declared not-null while the field is nullable, so the getter still returns
     * null until this is first called.
     */
    public void setLastActivityDate(@org.jetbrains.annotations.NotNull LocalDateTime lastActivityDate) {
        // Keep any new assignment between updating() and update(), as every bracketed setter here
        // does.
        updating();
        this.lastActivityDate = lastActivityDate;
        update();
    }

    @Nullable
    public LocalDateTime getEntitiesUpdateDate() {
        return entitiesUpdateDate;
    }

    public void setEntitiesUpdateDate(@Nullable LocalDateTime entitiesUpdateDate) {
        updating();
        this.entitiesUpdateDate = entitiesUpdateDate;
        update();
    }

    public int getEntitiesUpdateRevision() {
        return entitiesUpdateRevision;
    }

    public void setEntitiesUpdateRevision(int entitiesUpdateRevision) {
        updating();
        this.entitiesUpdateRevision = entitiesUpdateRevision;
        update();
    }

    @Nullable
    public LocalDateTime getQueueImportSuccessDate() {
        return queueImportSuccessDate;
    }

    public void setQueueImportSuccessDate(@Nullable LocalDateTime queueImportSuccessDate) {
        updating();
        this.queueImportSuccessDate = queueImportSuccessDate;
        update();
    }

    @Nullable
    public LocalDateTime getQueueImportLastDate() {
        return queueImportLastDate;
    }

    public void setQueueImportLastDate(@Nullable LocalDateTime queueImportLastDate) {
        updating();
        this.queueImportLastDate = queueImportLastDate;
        update();
    }

    @Nullable
    public String getQueueImportErrorMessage() {
        return queueImportErrorMessage;
    }

    public void setQueueImportErrorMessage(@Nullable String queueImportErrorMessage) {
        updating();
        this.queueImportErrorMessage = queueImportErrorMessage;
        update();
    }

    @Nullable
    public String getQueueImportErrorStacktrace() {
        return queueImportErrorStacktrace;
    }

    public void setQueueImportErrorStacktrace(@Nullable String queueImportErrorStacktrace) {
        updating();
        this.queueImportErrorStacktrace = queueImportErrorStacktrace;
        update();
    }

    @Nullable
    public Integer getQueuePendingCount() {
        return queuePendingCount;
    }

    public void setQueuePendingCount(@Nullable Integer queuePendingCount) {
        updating();
        this.queuePendingCount = queuePendingCount;
        update();
    }

    @Nullable
    public List<CafeSessionProperties> getCurrentSessions() {
        return currentSessions;
    }

    public void setCurrentSessions(@Nullable List<CafeSessionProperties> currentSessions) {
        // Assigns between the updating()/update() pair, as the other setters in this class do.
        updating();
        this.currentSessions = currentSessions;
        update();
    }

    @Override
    protected String toStringOverride() {
        // Appends the terminal and last import date to the base text, e.g. "<base> {terminal=T,
        // queueImportLastDate=null}".
        return String.format("%s {terminal=%s, queueImportLastDate=%s}", super.toStringOverride(),
                terminal, queueImportLastDate);
    }
}
