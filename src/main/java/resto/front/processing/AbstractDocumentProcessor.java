/*
 * Base of the document processors. createNewDocument wraps the subclass's createNewDocumentSpecific:
 * the new document is automatic, not editable, bound to the header's session and conception, and
 * gets a preview of the next number of its type (redrawn before it is saved, see setNewNumber).
 * Two processors of the same class compare equal, so events configured with equal settings are
 * grouped into the same documents; subclasses add their settings to equals and hashCode.
 */
package resto.front.processing;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.ProductDocumentItem;
import resto.back.store.WithNdsPercent;
import resto.config.Conception;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.event.StoreBase;
import resto.utils.DecimalUtils;

@DataClass
public abstract class AbstractDocumentProcessor<TKey extends DocumentHeader,
        TSourceEvent extends StoreBase,
        TItem extends ProductDocumentItem,
        TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>>
        implements DocumentProcessor<TKey, TSourceEvent, TItem, TDoc> {

    /**
     * Создание пустого документа по заголовку.
     */
    @NotNull
    protected abstract TDoc createNewDocumentSpecific(TKey header);

    @Override
    public TDoc createNewDocument(TKey header) {
        TDoc document = createNewDocumentSpecific(header);
        document.setAutomatic(true);
        document.setEditable(false);
        document.setSessionId(header.getSessionId());
        Conception conception = header.getConception() != null ? header.getConception() : getConception();
        if (conception != null) {
            document.setConception(conception);
        }
        setNewNumber(document);
        return document;
    }

    /**
     * Gives the document the next free number of its type, a preview that moves no counter. It is
     * drawn in the executor, which saves a new numbering state of the year when none exists yet;
     * unsaved documents are also generated outside it.
     */
    static void setNewNumber(@NotNull AbstractDocument<?> document) {
        document.setDocumentNumber(RestoServiceLocator.get(RestoExecutor.class).execNow(() ->
                RestoServiceLocator.get(DocumentNumberManager.class).generateNew(document)));
    }

    @Nullable
    @Override
    public Conception getConception() {
        return null;
    }

    @Override
    public boolean isZeroItemsAllowed() {
        return false;
    }

    @Override
    public boolean isLocalTaxSupported() {
        return false;
    }

    @Override
    public void processDocumentFromFront(TDoc document) {
        // new documents coming from the front are marked as processed
        if (document.getStatus() == DocumentStatus.NEW) {
            document.setStatus(DocumentStatus.PROCESSED);
        }
    }

    /**
     * An item collects events of one VAT percent only; a stub with another percent means the
     * events were grouped wrongly.
     */
    protected void assertNdsPercentIsSame(@NotNull TItem item, @NotNull ItemStub stub) {
        BigDecimal itemNdsPercent = item instanceof WithNdsPercent ? ((WithNdsPercent) item).getNdsPercent() : BigDecimal.ZERO;
        if (!DecimalUtils.areEqual(DecimalUtils.guardNulls(itemNdsPercent), DecimalUtils.guardNulls(stub.getNdsPercent()))) {
            throw RestoException.format("VAT percent %s of document item %s differs from VAT percent %s of the events added to it",
                    itemNdsPercent, item, stub.getNdsPercent());
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
