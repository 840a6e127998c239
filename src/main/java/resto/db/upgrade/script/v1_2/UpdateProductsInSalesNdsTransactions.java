/*
 * Copies the product and amount from the sales document item referenced by every NDSSAL posting
 * onto both sides of that posting. It does this with one SQL update before entities load and logs
 * how many rows changed.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;
import resto.utils.log4j.RestoLogger;

/**
 * <p>Проставляет в проводках продажи НДС (NDSSAL) продукт и количество из соответствующих позиций документов продаж.
 */
public class UpdateProductsInSalesNdsTransactions extends OldUpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public void beforeLoadEntites() throws Exception {

        LOG.info("Updating products and amounts in nds sales transactions");

        // Each column is set by a correlated subquery on documentItemId. If no SalesDocumentItem
        // matches, the subquery yields null and the column becomes null. The from and to sides get
        // the same product and amount. The returned count covers every NDSSAL row, whether or not
        // it found a match.
        int i = new QueryBuilder(
            "update AccountingTransaction set \n" +
            "from_product=(select product from SalesDocumentItem sdi where sdi.id=AccountingTransaction.documentItemId),\n" +
            "from_amount=(select amount from SalesDocumentItem sdi where sdi.id=AccountingTransaction.documentItemId),\n" +
            "to_product=(select product from SalesDocumentItem sdi where sdi.id=AccountingTransaction.documentItemId),\n" +
            "to_amount=(select amount from SalesDocumentItem sdi where sdi.id=AccountingTransaction.documentItemId)\n" +
            "where type='NDSSAL'").executeUpdate(HibernateSession.getJDBCConnection());

        LOG.info("Updated " + i + " transactions");

    }

    @NotNull
    public String getId() {
        return "UpdateProductsInSalesNdsTransactions";
    }
}
