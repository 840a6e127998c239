/*
 * Short list row of an invoice: id, date, number and supplier, read straight from the query
 * without loading the document.
 */
package resto.back.documents;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;

@DataClass
public class InvoiceDocumentSimpleListRecord {

    private Guid id;
    private Date date;
    private String number;
    @Nullable
    private User supplier;

    protected InvoiceDocumentSimpleListRecord() {
    }

    public InvoiceDocumentSimpleListRecord(@NotNull Guid id, @NotNull Date date, @NotNull String number, @Nullable User supplier) {
        this.id = id;
        this.date = date;
        this.number = number;
        this.supplier = supplier;
    }

    public Guid getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getNumber() {
        return number;
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }
}
