/*
 * Groups report rows by a comma-separated list of VAT invoice document numbers for each row's
 * order. getProjection wraps the SQL subquery from getFunction in a string-typed FunctionProperty
 * and binds the order id from getParameters to its placeholders. getFunction unions document
 * numbers from two invoice sources and keeps only those whose storned flag matches
 * deletedInvoices. It joins them in document-number order with a vendor-specific expression, and
 * throws for any vendor other than MSSQL or Postgres.
 */
package resto.back.reports.olap.custom;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.type.StringType;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.TypicalFieldGroupStrategy;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.hibernate.FunctionProperty;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedProjection;
import resto.utils.exceptions.EnumNotImplementedException;

public class VatInvoiceNumbersStrategy<P extends Comparable<? super P>, R extends Comparable<? super R>> extends TypicalFieldGroupStrategy<P, R> {

    // показываем только удаленные чеки?
    private boolean deletedInvoices;

    @NotNull
    @Override
    public TypedProjection<P> getProjection(ReportBuilder builder) {
        //noinspection unchecked
        FunctionProperty<P> vatInvoices = new FunctionProperty(getFunction(), getParameters(), new StringType());
        return vatInvoices.typedGroupValue();
    }

    @NotNull
    private String getFunction() {
        // Selects vat invoice numbers with their storned flag
        String internal = "SELECT documentNumber, storned                            \n" +
                "  FROM DetailedVatInvoice dvi                             \n" +
                " WHERE orderId = ?                                        \n" +
                " UNION                                                    \n" +
                "SELECT documentNumber, ope.storned                        \n" +
                "  FROM VatInvoice vi                                      \n" +
                "  JOIN OrderPaymentEvent ope ON ope.vatInvoiceId = vi.id  \n" +
                " WHERE ope.\"order\" = ?";

        // The storned column is cast to int before comparison, so deleted invoices are selected
        // with 1 and the others with 0; a null flag (an order never storned) counts as 0.
        int storned = deletedInvoices ? 1 : 0;

        // The vendor is read on every call, so the SQL follows the configured database.
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        DbVendor dbVendor = properties.getDbVendor();
        switch (dbVendor) {
            case MSSQL:
                // On MSSQL, FOR XML PATH('') concatenates the ", number" pieces in sorted order,
                // and STUFF removes the first two characters of the result.
                return String.format(

                        "( SELECT STUFF((SELECT ', ' + vi.documentNumber  \n" +
                                "    FROM (%s) vi                                 \n" +
                                "   WHERE COALESCE(CAST(vi.storned AS int), 0) = %d            \n" +
                                "ORDER BY vi.documentNumber                       \n" +
                                " FOR XML PATH('')),1,2,''))                      \n"

                        , internal // присоединяем таблицы получения данных
                        , storned  // задаем условие отбора (либо удаленые, либо неудаленные чеки)
                );
            case POSTGRES:
                // On Postgres, STRING_AGG joins the numbers with ", " in documentNumber order.
                // When no invoice matches, the subquery yields NULL.
                return String.format(

                        "(SELECT STRING_AGG(vi.documentNumber, ', ' ORDER BY vi.documentNumber)  \n" +
                                "   FROM (%s) vi                                                         \n" +
                                "  WHERE COALESCE(CAST(vi.storned AS int), 0) = %d)                                   \n"

                        , internal // присоединяем таблицы получения данных
                        , storned  // задаем условие отбора (либо удаленые, либо неудаленные чеки)
                );
            default:
                throw new EnumNotImplementedException(dbVendor);
        }
    }

    private List<Property<?>> getParameters() {
        // The internal query has two ? placeholders, one for each UNION branch, so the order id is
        // bound twice, in that order.
        List<Property<?>> parameters = new ArrayList<>();
        parameters.add(new Property<>("order.orderId"));
        parameters.add(new Property<>("order.orderId"));
        return parameters;
    }

    public boolean isDeletedInvoices() {
        return deletedInvoices;
    }

    /**
     * Must be set before getProjection, because the flag is read only when the SQL text is built.
     */
    public void setDeletedInvoices(boolean deletedInvoices) {
        this.deletedInvoices = deletedInvoices;
    }
}
