/*
 * Default record builder that turns each document into its own list record, adding no further
 * data.
 */
package resto.back.store;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocumentListRecord;
import resto.back.documents.ProcessableDocument;
import resto.index.IntervalCriteria;

/**
 * Базовый строитель документов бухгалтерии используемый по умолчанию
 * @param <TDoc> тип документа бухгалтерии
 * @param <TRec> тип строки документа
 */
public class DefaultDocumentRecordBuilder<TDoc extends ProcessableDocument, TRec extends AbstractDocumentListRecord> implements DocumentRecordBuilder<TDoc, TRec> {
    @NotNull
    @Override
    public List<TRec> build(@NotNull List<TDoc> documents,  IntervalCriteria<Date> dateCriteria) {
        // Yields one record per document in input order and does not use dateCriteria; the cast to
        // TRec is not checked at run time, so each record keeps the type createRecord returns.
        return documents.stream().map(doc -> (TRec) doc.createRecord()).collect(Collectors.toList());
    }
}
