/*
 * List row of a write-off document: the account the goods are written off to.
 */
package resto.back.documents;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public class WriteoffDocumentListRecord extends EditableDocumentListRecord {

    @DefaultNull
    @Nullable
    private Account accountTo;

    @Nullable
    public Account getAccountTo() {
        return accountTo;
    }

    public void setAccountTo(@Nullable Account accountTo) {
        this.accountTo = accountTo;
    }
}
