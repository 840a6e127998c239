/*
 * A row of a document: it has an id, a number that orders the rows within the document, and a
 * check run before the document is processed. NumComparator (and its shared NUM_COMPARATOR)
 * orders rows by number; None is the item type of documents that have no rows.
 */
package resto.back.documents;

import java.io.Serializable;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.validate.SimpleValidationInfo;

public interface DocumentItem {

    Comparator<DocumentItem> NUM_COMPARATOR = new NumComparator();

    Guid getId();

    int getNum();

    void setNum(int num);

    /** Adds to validationInfo what keeps this row from being processed. */
    void validateBeforeProcessing(@NotNull SimpleValidationInfo validationInfo);

    /** Orders rows by their number; also named by the sorted item collections of the mappings. */
    class NumComparator implements Comparator<DocumentItem>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(DocumentItem o1, DocumentItem o2) {
            return Integer.compare(o1.getNum(), o2.getNum());
        }
    }

    /** The item type of documents without rows: it has no instances. */
    interface None extends DocumentItem {
    }
}
