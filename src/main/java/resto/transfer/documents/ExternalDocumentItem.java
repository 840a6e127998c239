/*
 * Base of the lines of exchange documents (store, order and time-sheet lines), so that a document
 * can hold lines of any kind in one list. Lines read from an imported file override fill, which
 * here reads nothing.
 */
package resto.transfer.documents;

import java.util.Properties;

import resto.db.DataClass;

@DataClass
public abstract class ExternalDocumentItem {

    /**
     * Заполняет строку из строки импортируемого файла; базовый класс ничего не читает.
     */
    public void fill(Properties row) {
    }
}
