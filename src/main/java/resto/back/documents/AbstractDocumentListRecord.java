/*
 * One row of a document list: the document id, kind, number, date, status flags, conception,
 * comment, a summary of its contents, and who created and last changed it when. Subclasses add the
 * columns of their document kinds; copyFrom takes over every column that a record of another
 * class in the same family shares with this one, so a subclass row can be built on top of the
 * base row that the document already filled.
 */
package resto.back.documents;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.config.Conception;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class AbstractDocumentListRecord {

    private Guid documentID;
    private DocumentType type;
    private String number;
    private Date date;
    private boolean processed;
    private boolean deleted;

    @DefaultNull
    @Nullable
    private Conception conception;
    @DefaultNull
    @Nullable
    private String comment;
    @DefaultNull
    @Nullable
    private String documentSummary;

    @DefaultNull
    @Nullable
    private Date dateCreated;
    @DefaultNull
    @Nullable
    private User userCreated;
    @DefaultNull
    @Nullable
    private Date dateModified;
    @DefaultNull
    @Nullable
    private User userModified;

    /**
     * Copies every field declared by the classes that both records are instances of, from the
     * most derived such class up to this one.
     */
    public void copyFrom(@NotNull AbstractDocumentListRecord other) {
        for (Class<?> cls = other.getClass(); cls != null && AbstractDocumentListRecord.class.isAssignableFrom(cls);
             cls = cls.getSuperclass()) {
            if (!cls.isInstance(this))
                continue;
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                try {
                    field.setAccessible(true);
                    field.set(this, field.get(other));
                } catch (IllegalAccessException e) {
                    throw RestoException.format("Cannot copy field %s of %s", field.getName(), other);
                }
            }
        }
    }

    public Guid getDocumentID() {
        return documentID;
    }

    public void setDocumentID(Guid documentID) {
        this.documentID = documentID;
    }

    public DocumentType getType() {
        return type;
    }

    public void setType(DocumentType type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = DateUtils.copyDate(date);
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /** NEW, PROCESSED or DELETED, as told by the two flags. */
    @NotNull
    public DocumentStatus getStatus() {
        return deleted ? DocumentStatus.DELETED : processed ? DocumentStatus.PROCESSED : DocumentStatus.NEW;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @Nullable
    public String getDocumentSummary() {
        return documentSummary;
    }

    public void setDocumentSummary(@Nullable String documentSummary) {
        this.documentSummary = documentSummary;
    }

    @Nullable
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(@Nullable Date dateCreated) {
        this.dateCreated = DateUtils.copyDate(dateCreated);
    }

    @Nullable
    public User getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(@Nullable User userCreated) {
        this.userCreated = userCreated;
    }

    @Nullable
    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(@Nullable Date dateModified) {
        this.dateModified = DateUtils.copyDate(dateModified);
    }

    @Nullable
    public User getUserModified() {
        return userModified;
    }

    public void setUserModified(@Nullable User userModified) {
        this.userModified = userModified;
    }
}
