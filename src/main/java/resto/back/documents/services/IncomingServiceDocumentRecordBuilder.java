/*
 * Turns a list of service documents into list records by asking each document to build its own
 * record. Output order matches input order, and the date criteria argument is not used.
 */
package resto.back.documents.services;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.DefaultDocumentRecordBuilder;
import resto.back.store.services.BaseService;
import resto.index.IntervalCriteria;

public class IncomingServiceDocumentRecordBuilder
        extends DefaultDocumentRecordBuilder<BaseService, BaseServiceListRecord> {

    @Override
    public @NotNull List<BaseServiceListRecord> build(
            @NotNull List<BaseService> documents,
            IntervalCriteria<Date> dateCriteria) {
        // The capacity is sized to the input, so an empty document list gives an empty record
        // list.
        List<BaseServiceListRecord> records = Lists.newArrayListWithCapacity(documents.size());
        for (BaseService document: documents) {
            // Each document makes its own record, so the date interval has no effect on the
            // result.
            BaseServiceListRecord record = document.createRecord();
            records.add(record);
        }
        return records;
    }
}
