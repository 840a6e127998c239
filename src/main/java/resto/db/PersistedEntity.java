/*
 * Base for stored entities: it adds soft deletion, creation and modification timestamps, creator
 * and modifier ids, a local integer id and a revision part to CachedEntity. save, update and
 * mergeSaveOrUpdate stamp the dates through beforeSaved or beforeUpdated, then hand off to the
 * superclass. Setters that change tracked state put the change between updating() and update(),
 * and skip both when the value is unchanged.
 */
package resto.db;

import com.google.common.base.Function;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.Property;
import resto.utils.DateUtils;
import resto.utils.LocalRevisionHelper;
import resto.utils.WithLocalRevision;

@MappedSuperclass
@Access(AccessType.FIELD)
@ObsoleteFields({
        "localid"
})
@XmlRootElement
public abstract class PersistedEntity extends CachedEntity implements WithLocalRevision {

    // Value of localId until one is set.
    public static final int UNASSIGNED_LOCAL_ID = -1;

    public static final Property<Boolean> DELETED = new Property<Boolean>("deleted");

    public static final Function<PersistedEntity,Integer> FUNCTION_LOCAL_ID = PersistedEntity::getLocalId;

    public static final Function<PersistedEntity,Date> FUNCTION_MODIFIED = PersistedEntity::getModified;

    public static final Function<PersistedEntity,Boolean> FUNCTION_DELETED = t -> t.isDeleted();

    @XmlElement
    @DefaultBool(false)
    boolean deleted;

    @DefaultNull
    private Date modified;

    @DefaultNull
    private Date created;

    @DefaultNull
    Date deletedDate;

    @DefaultNull
    private Guid userCreatedId;

    @DefaultNull
    private Guid userModifiedId;

    @DefaultNumber(UNASSIGNED_LOCAL_ID)
    private int localId = UNASSIGNED_LOCAL_ID;

    @DefaultNumber(0)
    private int revisionPart;

    protected PersistedEntity() {
    }

    protected PersistedEntity(@NotNull Guid id) {
        super(id);
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int newLocalId) {
        if ( localId != newLocalId ) {
            // Nothing is notified when the id does not change.
            updating ();
            setLocalIdInternal (newLocalId);
            update ();
        }
    }

    /**
     * Sets the local id without update notifications.
     */
    void setLocalIdInternal(int newLocalId) {
        localId = newLocalId;
    }

    @Override
    public void save() {
        beforeSaved();
        super.save();
    }

    protected void beforeSaved() {
        // created and modified get the same Date instance, so a freshly saved entity reports equal
        // times.
        modified = created = new Date();
        // A revision part is assigned only on save, and only once.
        updateRevisionPart();
    }

    @Override
    public void update() {
        beforeUpdated();
        super.update();
    }

    protected void beforeUpdated() {
        this.modified = new Date();
    }

    @Override
    public int getItemsCount() {
        return 0;
    }

    @Override
    public void mergeSaveOrUpdate() {
        // A null created date marks an entity that was never saved, so it gets creation stamps;
        // otherwise only modified is refreshed.
        if ( this.created == null ) {
            beforeSaved ();
        } else {
            beforeUpdated ();
        }
        super.mergeSaveOrUpdate ();
    }

    /**
     * Изменить признак удаления.
     *
     * @param deleted новое значение признака удаления.
     */
    public void setDeleted(boolean deleted) {
        if ( this.deleted != deleted ) {
            updating ();
            this.deleted = deleted;
            // deletedDate follows the flag: it holds the time of deletion, or null when the entity
            // is restored.
            this.deletedDate = deleted ? new Date() : null;
            update ();
        }
    }

    public void markDeleted() {
        setDeleted ( true );
    }

    /**
     * Признак удаленности.
     *
     * @return true если сущность удалена.
     */
    public boolean isDeleted() {
        return deleted;
    }

    protected void initializeUndefined() {
        // Sets the flag directly, with no deletedDate and no notifications.
        this.deleted = true;
    }

    public Date getModified() {
        return modified;
    }

    public Date getCreated() {
        return created;
    }

    public void setModified(Date newModified) {
        if ( !DateUtils.areEqual ( modified, newModified ) ) {
            updating();
            this.modified = DateUtils.copyDate (newModified);
            // super.update() skips beforeUpdated(), which would otherwise overwrite the date just
            // set with the current time.
            super.update ();
        }
    }

    public void setCreated(Date created) {
        if ( !DateUtils.areEqual ( this.created, created ) ) {
            updating();
            this.created = DateUtils.copyDate(created);
            // update() also runs beforeUpdated(), so modified moves to the current time as well.
            update ();
        }
    }

    public Date getDeletedDate() {
        return deletedDate;
    }

    public void setDeletedDate(Date deletedDate) {
        // Unlike setDeleted, this neither changes the flag nor sends notifications.
        this.deletedDate = DateUtils.copyDate(deletedDate);
    }

    @Override
    public int getRevisionPart() {
        return revisionPart;
    }

    @Override
    public void setRevisionPart(int revisionPart) {
        this.revisionPart = revisionPart;
    }

    private void updateRevisionPart() {
        // 0 means no part is assigned yet, and an existing part is kept; with an id, its hash is
        // passed to the helper, and without one the helper gets the entity alone.
        if (revisionPart == 0) {
            if (getId() == null) {
                LocalRevisionHelper.updateRevisionPart(this);
            } else {
                LocalRevisionHelper.updateRevisionPart(this, getId().hashCode());
            }
        }
    }
}
