/*
 * Loads the invoice repository from the database: every processed invoice document of the class
 * that has a supplier and an invoice string, keyed by year of its incoming date, supplier and
 * invoice string.
 */
package resto.back.documents.repository.invoice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.repository.DocumentInfoLoader;
import resto.back.store.AbstractInvoiceDocument;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.Pair;

public class InvoicesLoader<TDocument extends AbstractInvoiceDocument>
        implements DocumentInfoLoader<TDocument, YearKey<Pair<User, String>>, InvoiceRepositoryValue> {

    @NotNull
    @Override
    public Map<YearKey<Pair<User, String>>, Multiset<InvoiceRepositoryValue>> loadAll(@NotNull Class<TDocument> documentClass) {
        // A read-only session runs the query, and the database filters on status PROCESSED and
        // non-null supplier and invoice; the criteria list is untyped, hence the unchecked
        // assignment.
        @SuppressWarnings("unchecked")
        List<TDocument> documents = HibernateSession.execReadonly(() -> HibernateSession.get().createCriteria(documentClass)
                .add(AbstractDocument.STATUS.isEqualTo(DocumentStatus.PROCESSED))
                .add(AbstractInvoiceDocument.SUPPLIER.isNotNull())
                .add(AbstractInvoiceDocument.INVOICE.isNotNull())
                .list());
        Map<YearKey<Pair<User, String>>, Multiset<InvoiceRepositoryValue>> result = new HashMap<>();
        for (TDocument doc : documents) {
            // The query excludes only null invoices, so empty strings are dropped here; otherwise
            // every document with an empty invoice from one supplier would share one key.
            if (Strings.isNullOrEmpty(doc.getInvoice()))
                continue;
            // The year of the incoming date limits the key, so the same supplier and invoice
            // string in two different years gives two separate keys.
            YearKey<Pair<User, String>> key = new YearKey<>(DateUtils.toLocalDate(doc.getDateIncoming()).getYear(),
                    Pair.create(doc.getSupplier(), doc.getInvoice()));
            // A multiset keeps duplicates, so each matching document adds one entry, and a count
            // above one means the supplier's invoice string repeats within that year.
            result.computeIfAbsent(key, k -> HashMultiset.create())
                    .add(new InvoiceRepositoryValue(doc.getId(), doc.getDateIncoming(), doc.getType(), doc.getDocumentNumber()));
        }
        return result;
    }
}
