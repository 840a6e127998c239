/*
 * Base of the document processors. createNewDocument wraps the subclass's createNewDocumentSpecific:
 * the new document is automatic, not editable, bound to the header's session and conception, and
 * gets the next number of its type. Two processors of the same class compare equal, so events
 * configured with equal settings are grouped into the same documents; subclasses add their
 * settings to equals and hashCode.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.ProductDocumentItem;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.event.StoreBase;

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
        document.setDocumentNumber(RestoServiceLocator.get(DocumentNumberManager.class).generateNew(document));
        return document;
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

    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
