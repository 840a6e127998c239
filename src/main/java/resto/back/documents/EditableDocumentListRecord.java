/*
 * List row of a store document that may have been created automatically: whether it was, whether
 * it may be edited, and whether users are kept from saving it.
 */
package resto.back.documents;

import resto.db.DataClass;

@DataClass
public class EditableDocumentListRecord extends AccountingDocumentListRecord {

    private boolean editable;
    private boolean automatic;
    private boolean disableUserSaving;

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public boolean isDisableUserSaving() {
        return disableUserSaving;
    }

    public void setDisableUserSaving(boolean disableUserSaving) {
        this.disableUserSaving = disableUserSaving;
    }
}
