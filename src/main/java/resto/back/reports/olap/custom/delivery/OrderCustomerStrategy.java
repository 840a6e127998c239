/*
 * Projects customer data for a sale event's order through a correlated subquery over OrderCustomer
 * rows that match the event's order id and date. getProjection picks the vendor-specific outer
 * shape: the first customer, a comma-joined list, or an XML list.
 * getSelectFromOrderCustomerExpression supplies the inner per-row expression that reads the
 * Customer field. Both switch on the same flags and vendor, so their templates must stay in step.
 * Any vendor other than MSSQL or POSTGRES throws EnumNotImplementedException.
 */
package resto.back.reports.olap.custom.delivery;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.AbstractSubSelectStrategy;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderCustomer;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.hibernate.FunctionProperty;
import resto.db.hibernate.TypedProjection;
import resto.front.customer.Customer;
import resto.utils.exceptions.EnumNotImplementedException;

public class OrderCustomerStrategy<P extends Comparable<? super P>, R extends Comparable<? super R>>
        extends AbstractSubSelectStrategy<P, R> {

    /**
     * When false, only the first customer by date and then customerId is returned. When true, all
     * matching customers are combined.
     */
    private boolean groupConcat;

    /**
     * This is read only when groupConcat is true. It selects the XML form and becomes the cls
     * attribute of each element.
     */
    @Nullable
    private String xmlListElementType;

    @NotNull
    @Override
    public TypedProjection<P> getProjection(ReportBuilder reportBuilder) {
        final DbVendor vendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        String template;
        switch (vendor) {
            case MSSQL:
                if (!isGroupConcat()) {
                    // TOP 1 with this ordering picks the earliest customer, and customerId breaks
                    // ties.
                    template = "(SELECT TOP 1 %s FROM %s WHERE %<s.orderId = ? AND %<s.date = ? ORDER BY date, customerId)";
                } else {
                    if (getXmlListElementType() == null) {
                        // FOR XML PATH('') concatenates the rows, each of which the inner
                        // expression prefixes with ", ". STUFF then deletes the first two
                        // characters, so ", Ann, Bob" becomes "Ann, Bob".
                        template = "STUFF((SELECT %s FROM %s WHERE %<s.orderId = ? AND %<s.date = ? ORDER BY date, customerId " +
                                "FOR XML PATH('')), 1, 2, '')";
                    } else {
                        // Each row becomes an i element under root r. The REPLACE adds null="1" to
                        // every element written in self-closing form.
                        template = "REPLACE((SELECT %s FROM %s WHERE %<s.orderId = ? AND %<s.date = ? ORDER BY date, customerId " +
                                "FOR XML PATH('i'), ROOT('r')), '/>', ' null=\"1\"/>')";
                    }
                }
                break;

            case POSTGRES:
                if (!isGroupConcat()) {
                    template = "(SELECT %s FROM %s WHERE %<s.orderId = ? AND %<s.date = ? ORDER BY date, customerId LIMIT 1)";
                } else {
                    if (getXmlListElementType() == null) {
                        // STRING_AGG inserts the separator itself, which is why the POSTGRES inner
                        // expression adds no ", " prefix.
                        template = "(SELECT STRING_AGG(%s, ', ' ORDER BY date, customerId) FROM %s WHERE %<s.orderId = ? AND %<s.date = ?)";
                    } else {
                        // This builds the same r/i shape as the MSSQL branch and casts it to text
                        // so the same self-closing REPLACE can apply.
                        template = "REPLACE((SELECT xmlelement(name \"r\", xmlagg(xmlelement(name \"i\", %s) ORDER BY date, customerId)) " +
                                "FROM %s WHERE %<s.orderId = ? AND %<s.date = ?)::text, '/>', ' null=\"1\"/>')";
                    }
                }
                break;

            default:
                throw new EnumNotImplementedException(vendor);
        }
        // The two ? placeholders are bound in order to ORDER_ID and then DATE, matching the
        // orderId and date conditions in every template.
        final FunctionProperty<P> property = new FunctionProperty<P>(String.format(
                        template, getSelectFromOrderCustomerExpression(), OrderCustomer.class.getSimpleName()),
                Arrays.asList(ItemSaleEvent.ORDER_ID, ItemSaleEvent.DATE),
                getType());
        return property.typedGroupValue();
    }

    /**
     * Строка для покупателя
     */
    protected String getSelectFromOrderCustomerExpression() {
        final DbVendor vendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        String template;
        switch (vendor) {
            case MSSQL:
                if (!isGroupConcat()) {
                    // The format arguments are the selection, the Customer name and the
                    // OrderCustomer name, so the lookup is correlated through
                    // OrderCustomer.customerId.
                    template = "(SELECT %s FROM %s WHERE id = %s.customerId)";
                } else {
                    if (getXmlListElementType() == null) {
                        // The leading ", " on each row is what the STUFF in getProjection removes
                        // from the first row.
                        template = "(SELECT ', ' + %s FROM %s WHERE id = %s.customerId)";
                    } else {
                        // In FOR XML PATH, a column named "@cls" is written as an attribute, so
                        // each i element carries the element type.
                        template = "'" + getXmlListElementType() + "' \"@cls\", (SELECT %s FROM %s WHERE id = %s.customerId)";
                    }
                }
                break;

            case POSTGRES:
                // POSTGRES uses the plain subquery both for a single customer and for STRING_AGG.
                // Only the XML form adds the cls attribute through xmlattributes.
                if (isGroupConcat() && getXmlListElementType() != null) {
                    template = "xmlattributes('" + getXmlListElementType() + "' AS \"cls\"), (SELECT %s FROM %s WHERE id = %s.customerId)";
                } else {
                    template = "(SELECT %s FROM %s WHERE id = %s.customerId)";
                }
                break;

            default:
                throw new EnumNotImplementedException(vendor);
        }
        return String.format(template, getSelection(), Customer.class.getSimpleName(), OrderCustomer.class.getSimpleName());
    }

    public boolean isGroupConcat() {
        return groupConcat;
    }

    public void setGroupConcat(boolean groupConcat) {
        this.groupConcat = groupConcat;
    }

    @Nullable
    public String getXmlListElementType() {
        return xmlListElementType;
    }

    public void setXmlListElementType(@Nullable String xmlListElementType) {
        this.xmlListElementType = xmlListElementType;
    }
}
