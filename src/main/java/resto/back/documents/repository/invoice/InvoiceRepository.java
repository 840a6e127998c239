/*
 * Keeps an index of processed invoice documents, built from three functions and a loader passed to
 * the superclass. The filter keeps only documents with a supplier, a non-empty invoice string and
 * PROCESSED status. The key joins the incoming-date year with the supplier and invoice string. The
 * value is a small InvoiceRepositoryValue holding the document's id, date, type and number.
 */
package resto.back.documents.repository.invoice;

import com.google.common.base.Strings;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.documents.repository.DocumentInfoRepository;
import resto.back.store.AbstractInvoiceDocument;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.Pair;

public class InvoiceRepository<TDocument extends AbstractInvoiceDocument> extends
        DocumentInfoRepository<
                TDocument,
                YearKey<Pair<User, String>>,
                InvoiceRepositoryValue,
                InvoicesLoader<TDocument>> {
    public InvoiceRepository(@NotNull Class<TDocument> documentClass) {
        super(
                documentClass,
                invoice -> {
                    // The key function below throws on a null supplier, so this test must stay in
                    // step with it.
                    return invoice.getSupplier() != null &&
                            !Strings.isNullOrEmpty(invoice.getInvoice()) &&
                            invoice.getStatus() == DocumentStatus.PROCESSED;
                },
                doc -> new  YearKey<>(DateUtils.toLocalDate(doc.getDateIncoming()).getYear(),
                        Pair.create(
                                Objects.requireNonNull(doc.getSupplier(), String.format("Null supplier in document %s", doc)),
                                doc.getInvoice())),
                doc -> new InvoiceRepositoryValue(
                        doc.getId(),
                        doc.getDateIncoming(),
                        doc.getType(),
                        doc.getDocumentNumber()),
                new InvoicesLoader<>());
    }
}
