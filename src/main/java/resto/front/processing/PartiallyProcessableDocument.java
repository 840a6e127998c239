/*
 * A document that front sales and stock events fill piece by piece: it is generated automatically,
 * bound to the cash session whose events built it, and grouped by a document header that tells
 * which events may go into it. Document processors look an existing document up by its header and
 * add further items to it until the session closes and the document becomes editable.
 */
package resto.front.processing;

import resto.back.documents.DocumentItem;
import resto.back.store.ManualOrAutomaticDocument;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.hibernate.Property;

@DataClass
public interface PartiallyProcessableDocument<TItem extends DocumentItem, THeader extends DocumentHeader> extends ManualOrAutomaticDocument<TItem> {

    Property<Guid> SESSION_ID = new Property<>("sessionId");
    Property<Boolean> IS_EDITABLE = new Property<>("editable");

    /**
     * Ключ документа, по которому к нему приписываются события.
     */
    THeader getHeader();

    Guid getSessionId();

    void setSessionId(Guid sessionId);

    boolean isEditable();

    void setEditable(boolean editable);

    boolean isAutomatic();

    void setAutomatic(boolean automatic);

    /** Tells the entity manager that the document starts changing. */
    void updating();

    /** Marks the changed document as updated. */
    void update();

    void delete();
}
