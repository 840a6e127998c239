/*
 * Loads the numbers of the documents of one kind dated within a period, so that the numbering
 * knows which numbers are taken.
 */
package resto.back.documents.numbering;

import java.util.Collection;
import java.util.Date;

public interface DocumentNumbersLoader {

    /** Numbers of the documents dated from dateFrom (inclusive) to dateTo (exclusive). */
    Collection<String> loadDocumentNumbers(Date dateFrom, Date dateTo);
}
