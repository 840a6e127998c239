/*
 * Builds the list rows of documents of one kind for a period.
 */
package resto.back.store;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.AbstractDocumentListRecord;
import resto.index.IntervalCriteria;

public interface DocumentRecordBuilder<TDoc extends AbstractDocument, TRec extends AbstractDocumentListRecord> {

    @NotNull
    List<TRec> build(@NotNull List<TDoc> documents, IntervalCriteria<Date> dateCriteria);
}
