/*
 * Persists a single notification with its text, type, importance, several timestamps and
 * read/deleted flags, as a cached entity loaded through CachingHibernateEntityLoader. The full
 * constructor stamps dateReceived with the current time, records it with the optional user in
 * modifiedInfo, and marks the notice unread. Only the deleted and unread setters wrap their change
 * in the inherited updating() and update() calls; the other setters assign fields directly.
 */
package resto.back.notices;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * The table's clustered index is on dateReceived, the same date the in-memory views in
 * LoadedNoticesDao order notices by.
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "dateReceived", clustered = true))
public class Notice extends CachedEntity {

    /**
     * Stored in a column of up to 4000 characters; the field starts as an empty string, but the
     * no-argument constructor resets it to null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Column(length = 4000)
    private String message = "";

    @DefaultBool(false)
    private boolean deleted;

    /**
     * New notices start unread both through this column default and through the full constructor.
     */
    @DefaultBool(true)
    private boolean unread;

    /**
     * Kept as a plain int with no range check in this class.
     */
    private int importance;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateCreated;

    /**
     * The full constructor sets this to the construction time rather than to its date argument.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Date dateReceived;

    /**
     * Written through NoticeTypeMapping into a column of at most 20 characters.
     */
    @Type(type = "resto.back.notices.NoticeTypeMapping")
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Column(length = 20)
    private NoticeType type;

    @Embedded
    @DefaultNull
    @Nullable
    private OperationInfo modifiedInfo;

    /**
     * Sets the non-null-annotated fields to null; deleted, unread and importance keep the Java
     * defaults false, false and 0.
     */
    @ConstructorWithoutArgs
    public Notice() {
        this.message = null;
        this.date = null;
        this.dateCreated = null;
        this.dateReceived = null;
        this.type = null;
    }

    public Notice(@org.jetbrains.annotations.NotNull Guid id,
                  @org.jetbrains.annotations.NotNull String message,
                  @org.jetbrains.annotations.NotNull NoticeType type,
                  @org.jetbrains.annotations.NotNull Date date,
                  @org.jetbrains.annotations.NotNull Date dateCreated,
                  int importance,
                  @Nullable User user) {
        super(id);
        // The same Date value is then handed to modifiedInfo, so both record the moment of
        // construction.
        this.dateReceived = new Date();
        this.unread = true;
        this.modifiedInfo = new OperationInfo(this.dateReceived, user);
        this.message = message;
        this.type = type;
        this.date = date;
        this.dateCreated = dateCreated;
        this.importance = importance;
    }

    /**
     * Returns 0 for every notice; nothing in this class counts items.
     */
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public String getMessage() {
        return message;
    }

    public void setMessage(@org.jetbrains.annotations.NotNull String message) {
        this.message = message;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The change is bracketed by updating() before and update() after; keep that order when adding
     * logic here.
     */
    public void setDeleted(boolean deleted) {
        updating();
        this.deleted = deleted;
        update();
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        updating();
        this.unread = unread;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    /**
     * Stores the result of DateUtils.copyDateNotNull rather than the argument, whereas the
     * constructor stores its date arguments as given.
     */
    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        this.date = DateUtils.copyDateNotNull(date);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(@org.jetbrains.annotations.NotNull Date dateCreated) {
        this.dateCreated = DateUtils.copyDateNotNull(dateCreated);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(@org.jetbrains.annotations.NotNull Date dateReceived) {
        this.dateReceived = DateUtils.copyDateNotNull(dateReceived);
    }

    @org.jetbrains.annotations.NotNull
    public NoticeType getType() {
        return type;
    }

    public void setType(@org.jetbrains.annotations.NotNull NoticeType type) {
        this.type = type;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }
}
