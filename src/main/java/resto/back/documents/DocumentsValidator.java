/*
 * Checks a department for documents that block moving its close date, and adds their descriptions
 * as errors to a SimpleValidationInfo. validateClosedDocuments builds a date interval from the old
 * and new close dates and runs two checks over it. One finds documents still in status NEW and can
 * be switched off by the constructor flag. The other finds automatic documents that are not
 * editable. validateNotProcessedAutomaticDocuments is a separate check from a start date onward
 * that reports only automatic NEW documents and ignores the flag, and every check fetches
 * candidates through DocumentsDao before filtering them again in memory.
 */
package resto.back.documents;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ManualOrAutomaticDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;

import static resto.back.documents.DocumentStatus.NEW;

public class DocumentsValidator {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    @NotNull
    private final DepartmentEntity department;
    @NotNull
    private final DocumentsDao documentsDao;
    /**
     * Set only in the constructor. When it is true, validateClosedDocuments logs and skips the
     * check for NEW documents but still runs the check for documents that are not editable.
     */
    private boolean notProcessedDocumentsValidationDisabled;

    public DocumentsValidator(@NotNull DepartmentEntity department,
                              @NotNull DocumentsDao documentsDao, boolean notProcessedDocumentsValidationDisabled) {
        this.department = department;
        this.documentsDao = documentsDao;
        this.notProcessedDocumentsValidationDisabled = notProcessedDocumentsValidationDisabled;
    }

    /**
     * Проверяет наличие необработанных или неутвержденных документов за предыдущую дату закрытия!
     *
     * @param validationInfo объект для заполнения информации о корректности операции
     * @param oldCloseDate   предыдущая дата закрытия, если null - нет ограничения снизу
     * @param newCloseDate   новая установленная дата закрытия
     */
    public void validateClosedDocuments(@NotNull final SimpleValidationInfo validationInfo, @Nullable final Date oldCloseDate,
                                        @NotNull final Date newCloseDate) {
        // With no previous close date the interval covers everything before newCloseDate.
        // Otherwise it runs from oldCloseDate, included as betweenIncludingLower states, up to
        // newCloseDate. For example, moving the close date from day 10 to day 20 checks documents
        // from day 10 up to day 20.
        IntervalCriteria<Date> intervalCriteria = (oldCloseDate == null) ? IntervalCriteria.lessThan(newCloseDate) :
                IntervalCriteria.betweenIncludingLower(oldCloseDate, newCloseDate);

        if (isNotProcessedDocumentsValidationDisabled()) {
            LOG.info("Skipping validation of not processed documents.");
        } else {
            validateNotProcessedDocuments(validationInfo, intervalCriteria);
        }

        validateNotEditableDocuments(validationInfo, intervalCriteria);
    }

    private void validateNotProcessedDocuments(SimpleValidationInfo validationInfo, IntervalCriteria<Date> intervalCriteria) {
        Collection<AbstractDocument> documents =
                documentsDao.getDocumentsByDepartmentsAndStatus(AbstractDocument.class, intervalCriteria, Collections.singleton(department),
                        EnumSet.of(NEW));
        // The DAO query already restricts status and dates, and the in-memory filter repeats both
        // checks, using getDateIncoming for the date.
        Collection<String> notProcessed = validateNotProcessedDocuments(documents, intervalCriteria);
        validationInfo.tryAddErrors(notProcessed, LocalizationUtil.getMessage(RestoServerErrors.NotApprovedDocumentsFound));
    }

    private Collection<String> validateNotProcessedDocuments(Collection<AbstractDocument> documents, IntervalCriteria<Date> intervalCriteria) {
        Collection<String> notProcessed = documents.stream()
                .filter(doc -> doc.getStatus().equals(NEW) && IntervalCriteria.contains(intervalCriteria, doc.getDateIncoming()))
                .map(doc -> getDocumentDescription(doc))
                .collect(Collectors.toList());

        return notProcessed;
    }

    private void validateNotEditableDocuments(SimpleValidationInfo validationInfo, IntervalCriteria<Date> intervalCriteria) {
        Collection<PartiallyProcessableDocument<?, ?>> processableDocuments = documentsDao.getNotEditableAutomaticDocuments(intervalCriteria,
                department);
        Collection<String> notClosed = validateNotEditableDocuments(processableDocuments, intervalCriteria);
        validationInfo.tryAddErrors(notClosed, LocalizationUtil.getMessage(RestoServerErrors.OpenAutomaticDocumentsFound));
    }

    private Collection<String> validateNotEditableDocuments(Collection<PartiallyProcessableDocument<?, ?>> documents,
                                                            IntervalCriteria<Date> intervalCriteria) {

        Collection<String> notClosed = documents.stream().filter(
                doc -> doc.isAutomatic() && !doc.isEditable() && doc.getDepartments() != null &&
                        doc.getDepartments().contains(department) && IntervalCriteria.contains(intervalCriteria, doc.getDateIncoming()))
                .map(doc -> getDocumentDescription(doc))
                .collect(Collectors.toList());

        return notClosed;
    }

    /**
     * Проверяет наличие необработанных автоматических документов за дату от <code>dateFrom</code>.
     *
     * @param validationInfo объект для заполнения информации о корректности операции
     * @param dateFrom       дата от, с которой производится проверка. Включительно
     */
    public SimpleValidationInfo validateNotProcessedAutomaticDocuments(final SimpleValidationInfo validationInfo,
                                                                       @NotNull Date dateFrom) {
        // Uses an open-ended interval from dateFrom onward and ignores
        // notProcessedDocumentsValidationDisabled.
        Collection<AbstractDocument> documents = documentsDao.getDocumentsByDepartmentsAndStatus(AbstractDocument.class,
                IntervalCriteria.greaterOrEqualsThan(dateFrom),
                Collections.singleton(department),
                EnumSet.of(NEW)
        );

        final Collection<String> notProcessed = Lists.newArrayList();
        for (AbstractDocument<?> document : documents) {
            // NEW documents that do not implement ManualOrAutomaticDocument, or that are manual,
            // are not reported.
            if (document instanceof ManualOrAutomaticDocument && ((ManualOrAutomaticDocument) document).isAutomatic()) {
                notProcessed.add(getDocumentDescription(document));
            }
        }
        validationInfo.tryAddErrors(notProcessed, LocalizationUtil.getMessage(RestoServerErrors.NotApprovedAutomaticDocumentsFound));

        // The same validationInfo instance is returned, so callers can chain calls or inspect it
        // directly.
        return validationInfo;
    }

    private static String getDocumentDescription(@NotNull final Document<?> document) {
        // Produces the localized enum name of the document type, a space, "№" and the number. For
        // example, a document numbered 15 gives the type name followed by "№15".
        final String documentFormat = "%s №%s";
        return String.format(documentFormat, LocalizationUtil.getEnumName(document.getType()), document.getDocumentNumber());
    }

    public boolean isNotProcessedDocumentsValidationDisabled() {
        return notProcessedDocumentsValidationDisabled;
    }
}
