/*
 * Status of an EGAIS document as the editing and accounting code sees it: whether the document
 * may still be edited, whether it counts in the balances, and whether it was repealed. Only some
 * documents can be cancelled or wait for an answer; for the others those flags stay false.
 */
package resto.external.egais.model;

public interface EgaisEditableStatus {

    boolean isEditable();

    boolean isAccountable();

    boolean isRepealed();

    default boolean isCancelled() {
        return false;
    }

    default boolean isAnswerable() {
        return false;
    }
}
