/*
 * A document that is either entered by hand or created automatically (from the sales of a
 * session); an automatic one may be closed to editing. Documents bound to the operational day are
 * always automatic. Such documents check themselves before they are saved.
 */
package resto.back.store;

import resto.back.documents.Document;
import resto.back.documents.DocumentItem;
import resto.db.hibernate.Property;
import resto.validate.Validatable;

public interface ManualOrAutomaticDocument<TItem extends DocumentItem> extends Document<TItem>, Validatable {

    Property<Boolean> IS_AUTOMATIC = new Property<>("isAutomatic");

    boolean isAutomatic();

    void setAutomatic(boolean automatic);

    boolean isEditable();

    /** Whether the document belongs to the operational day it is dated by. */
    boolean isBoundToOperationalDay();
}
