/*
 * A back-office document: its kind, number, incoming date, status, conception, audit dates and
 * rows. Saving with a status processes, unprocesses or deletes it.
 */
package resto.back.documents;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentable;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.User;

public interface Document<T extends DocumentItem> extends MultiDepartmentable {

    Guid getId();

    @NotNull
    DocumentType getType();

    @NotNull
    String getDocumentNumber();

    void setDocumentNumber(@NotNull String documentNumber);

    @Nullable
    Conception getConception();

    void setConception(@Nullable Conception conception);

    Date getDateIncoming();

    DocumentStatus getStatus();

    void setStatus(DocumentStatus status);

    void saveWithStatus(DocumentStatus newStatus);

    void markDeleted(User user, Date date);

    @Nullable
    Date getDateCreated();

    void setDateCreated(Date currentDate);

    void setDateModified(Date currentDate);

    @NotNull
    List<T> getItems();

    void addItem(@NotNull T item);

    void removeItem(T item);

    /** Departments the document belongs to; null when it is not bound to departments. */
    @Nullable
    Set<DepartmentEntity> getDepartments();
}
