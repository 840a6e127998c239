/*
 * Configures NewDataClassesAdapter with this change id and the class name RevisionEntry.
 */
package resto.back.compatibility;

public class AddRevisionEntryDataClassAdapter extends NewDataClassesAdapter {

    public AddRevisionEntryDataClassAdapter() {
        super("AddRevisionEntryDataClassAdapter", "RevisionEntry");
    }
}
