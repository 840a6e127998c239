/*
 * Base of the lines of exchange documents (store, order and time-sheet lines), so that a document
 * can hold lines of any kind in one list.
 */
package resto.transfer.documents;

import resto.db.DataClass;

@DataClass
public abstract class ExternalDocumentItem {
}
