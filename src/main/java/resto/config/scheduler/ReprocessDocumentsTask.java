/*
 * Reprocesses a fixed list of documents by id and then forces replication for those documents'
 * departments. The ids are persisted as one XML-serialized field and read back in doTaskOnce. The
 * base class always receives ClosePeriodSchedulerPeriods.NONE.
 */
package resto.config.scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.ProcessableDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.DocumentReplicationHelper;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Transactional;
import resto.utils.log4j.RestoLogger;

/**
 * Задача для перепроведения документов
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("ReprocessDocumentsTask")
@Transactional
public class ReprocessDocumentsTask extends SimpleContinuousScheduledTask {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The whole id list is stored in one column through XMLSerializableType and is marked
     * DefaultNull when unset.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
        @Parameter(name = "className", value = "ReprocessDocumentsTask"),
        @Parameter(name = "fieldName", value = "documentIds") })
    @DefaultNull
    @Nullable
    private List<Guid> documentIds;

    /**
     * Persistence constructor: it plans for the current time and leaves documentIds null until
     * loaded.
     */
    protected ReprocessDocumentsTask() {
        super(new Date(), ClosePeriodSchedulerPeriods.NONE);
    }

    public ReprocessDocumentsTask(@NotNull Date plannedDate, @NotNull final Collection<Guid> documentIds) {
        super(plannedDate, ClosePeriodSchedulerPeriods.NONE);
        // The caller's collection is copied into a new list, so later changes to that collection
        // do not alter the task.
        this.documentIds = new ArrayList<>(documentIds);

        // %<tT reuses the same date argument for the time part after %tF prints the date part.
        LOG.info(String.format("Scheduled reprocessing of documents at %tF %<tT: %s", plannedDate, documentIds));
    }

    @Override
    public void doTaskOnce() {
        LOG.info(String.format("Reprocessing documents: %s", getDocumentIds()));

        Collection<ProcessableDocument<?>> documents = DocumentHelper.reprocessDocumentsByIds(getDocumentIds(), false);
        // Replication is forced only for the departments of the documents that
        // reprocessDocumentsByIds returned.
        DocumentReplicationHelper.forceReplicationForDocumentDepartments(documents);
    }

    @Nullable
    public List<Guid> getDocumentIds() {
        return documentIds;
    }

    public void setDocumentIds(@Nullable List<Guid> documentIds) {
        this.documentIds = documentIds;
    }
}
