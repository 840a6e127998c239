/*
 * A saved filter of the events journal: which event types (or, when none are listed, which
 * severity) to show. At most one not deleted preset is the system one, the filter the journal
 * opens with; a new database gets one that shows every event.
 */
package resto.event;

import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Hibernate maps this class by its private fields rather than its getters, and
 * PersistedEntityLoader is named as the loader for this root entity.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@Access(AccessType.FIELD)
@DataClass
public class EventsJournalPreset extends PersistedEntity {

    @DefaultNull
    @Nullable
    private String name;

    @DefaultBool(false)
    private boolean system;

    /**
     * The whole set goes into one column through the XML serializable Hibernate type, which
     * receives this class name and field name as parameters.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EventsJournalPreset"),
            @Parameter(name = "fieldName", value = "eventTypes")})
    @DefaultNull
    @Nullable
    private Set<String> eventTypes;

    /**
     * Stored as the enum constant's name in a column of at most ten characters, so any constant
     * kept here needs a name that fits.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 10)
    @DefaultNull
    @Nullable
    private UserEventSeverity eventSeverity;

    /**
     * The embedded OperationInfo's date and user are written to the dateModified and userModified
     * columns.
     */
    @DefaultNull
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "dateModified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified"))
    })
    @Nullable
    private OperationInfo modifiedInfo;

    protected EventsJournalPreset() {
    }

    public EventsJournalPreset(Guid id) {
        super(id);
    }

    /**
     * Saves the system preset of a new database: no type list, every severity.
     */
    public static void createAndSaveDefault() {
        // The fields are set directly, without updating() and update(), because the preset is new
        // and not yet saved; save() then persists it with eventTypes and name left null.
        final EventsJournalPreset preset = new EventsJournalPreset(Guid.next());
        preset.system = true;
        preset.eventSeverity = UserEventSeverity.ALL;
        preset.save();
    }

    @Nullable
    public String getName() {
        return name;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        // A call with the value already held skips the updating()/update() pair and leaves the
        // entity unmodified; on a real change, updating() runs before the write and update() after
        // it.
        if (this.system != system) {
            updating();
            this.system = system;
            update();
        }
    }

    @Nullable
    public Set<String> getEventTypes() {
        return eventTypes;
    }

    @Nullable
    public UserEventSeverity getEventSeverity() {
        return eventSeverity;
    }

    @Nullable
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        // Unlike setSystem, this brackets the write with updating() and update() on every call,
        // even when the value is unchanged.
        updating();
        this.modifiedInfo = modifiedInfo;
        update();
    }
}
