/*
 * Builds list rows for payroll documents. For each distinct document id it reloads the document
 * through DocumentsDao, fetches its items from PayrollService and lets the document build its own
 * record from them.
 */
package resto.back.employees.payroll;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentsDao;
import resto.back.store.DocumentRecordBuilder;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.IntervalCriteria;

public class PayrollDocumentListRecordBuilder implements DocumentRecordBuilder<Payroll, PayrollDocumentListRecord> {

	@NotNull
	@Override
	public List<PayrollDocumentListRecord> build(List<Payroll> documents, IntervalCriteria<Date> dateCriteria) {
		// Collecting ids into a HashSet removes duplicate documents, so a document given twice
		// yields one row. The rows follow the set's iteration order, not the input order.
		Collection<Guid> payrollIds = Sets.newHashSet(Lists.transform(documents, Entity.FUNCTION_ID));

		List<PayrollDocumentListRecord> records = Lists.newArrayList();
		for (Guid payrollId : payrollIds) {
			List<PayrollItem> payrollItems = PayrollService.getPayrollItems(payrollId);

			DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
			Payroll payroll = documentsDao.getDocument(Payroll.class, payrollId);
			records.add(payroll.createRecord(payrollItems));
		}

		return records;
	}
}
