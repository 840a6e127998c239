/*
 * A time-table item that always comes from a document and knows that document's id and number,
 * so conflicting items can be grouped by the document that made them.
 */
package resto.chain.menu.dao;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public interface WithDocumentIdNumberNotNull {

    @NotNull
    Guid getDocumentId();

    @NotNull
    String getDocumentNumber();
}
