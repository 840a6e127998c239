/*
 * Controls replication of accounting transactions: only transactions of replicated types are
 * selected and accepted. After a transaction is saved, two side effects run in turn. First, a
 * payment transaction arriving from a non-chain source can trigger payment handling for the
 * invoice it references and for that invoice's linked counterpart. Second, a transaction carrying
 * a cash order number gets a stub document whose number is saved.
 */
package resto.replication.processor;

import com.google.common.base.Strings;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.stub.StubDocument;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.IncomingInvoice;
import resto.back.store.OutgoingInvoice;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.deleted.TransactionIsReplicatableDiscriminator;
import resto.replication.ReplicationContext;

public class AccountingTransactionProcessor extends AbstractDataProcessor<AccountingTransaction> implements TransactionIsReplicatableDiscriminator {

    public AccountingTransactionProcessor() {
        super(AccountingTransaction.class);
    }

    @Override
    public boolean isReplicatable(@NotNull AccountingTransaction o) {
        // This checks each transaction's own type, while getCriterion filters by the list from
        // TransactionType.getReplicatedTypes() at query level.
        return o.getType().isReplicated();
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull AccountingTransaction at, ReplicationContext replicationContext) {
        processInvoiceAutoPaymentOnChain(at, replicationContext);
        processCashOrderNumber(at);
    }

    private void processCashOrderNumber(@NotNull AccountingTransaction at) {
        // Для проводок с номером кассового ордера создаем документ-заглушку и сохраняем его номер
        if (!Strings.isNullOrEmpty(at.getCashOrderNumber())) {
            StubDocument cashOrder = at.createCashOrderDocument();
            // createCashOrderDocument may return null, in which case no number is saved.
            if (cashOrder != null) {
                cashOrder.saveNumber();
            }
        }
    }

    /**
     * Each guard returns early. Auto-payment runs only when the source is not a chain node, the
     * autopayInternalTransfer property is on, and the transaction references a document and is an
     * invoice or outgoing-document payment. Both the invoice and its linked document must also
     * exist and be processed.
     */
    private void processInvoiceAutoPaymentOnChain(AccountingTransaction at, ReplicationContext replicationContext) {
        // если импорт идет не на ЦО - ничего делать не нужно
        if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            return;
        }

        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        boolean autopayInternalTransfer = restoProperties.getAutopayInternalTransfer();
        if (!autopayInternalTransfer) {
            return;
        }

        Guid documentId = at.getDocumentId();
        if (documentId == null) {
            return;
        }

        TransactionType type = at.getType();
        if (type != TransactionType.INVOICE_PAYMENT &&
                type != TransactionType.OUTGOING_DOCUMENT_PAYMENT) {
            return;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The id is looked up as an AbstractInvoiceDocument; if no such entity exists, nothing is
        // done.
        AbstractInvoiceDocument<?> invoice = em.get(AbstractInvoiceDocument.class, documentId);
        if (invoice == null) {
            return;
        }

        AbstractDocument document;
        // Any invoice that is not an IncomingInvoice is treated as an OutgoingInvoice, and the
        // linked document found for it is cast to the opposite type further down.
        if (invoice instanceof IncomingInvoice) {
            document = DocumentHelper.findLinkedInvoice((IncomingInvoice) invoice);
        } else {
            document = DocumentHelper.findLinkedInvoice((OutgoingInvoice) invoice);
        }

        if (document == null) {
            return;
        }

        if (!DocumentHelper.isProcessed(invoice) || !DocumentHelper.isProcessed((AbstractInvoiceDocument<?>) document)) {
            return;
        }

        // When both single departments belong to the same legal entity, the pair is ordered as
        // incoming/outgoing and auto-paid together using the transaction's date. Otherwise only
        // the referenced invoice records the payment.
        if (DocumentHelper.isSameJurPerson(invoice.getSingleDepartment(), ((AbstractInvoiceDocument<?>) document).getSingleDepartment())) {
            IncomingInvoice incomingInvoice;
            OutgoingInvoice outgoingInvoice;
            if (invoice instanceof IncomingInvoice) {
                incomingInvoice = (IncomingInvoice)invoice;
                outgoingInvoice = (OutgoingInvoice)document;
            } else {
                outgoingInvoice = (OutgoingInvoice)invoice;
                incomingInvoice = (IncomingInvoice)document;
            }
            DocumentHelper.autoPayInternalTransferSameJurPerson(incomingInvoice, outgoingInvoice, at.getDate());
        } else {
            invoice.onPayment(at);
        }
    }

    @Override
    public Criterion getCriterion(Class<?> aClass, ReplicationContext replicationContext) {
        //реплицируем только проводки реплицируемых типов
        return AccountingTransaction.TYPE.isIn(TransactionType.getReplicatedTypes());
    }

}
