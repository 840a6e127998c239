/*
 * Retypes write-off records from SWROFF to WROFF in AccountingTransaction and ProductWriteoffEvent
 * with plain SQL before entities load. Only rows whose document id is found in WriteoffDocument
 * are changed, and each statement's affected-row count is logged.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

public class FixWriteoffTransactionTypes extends OldUpgradeScript {
    @Override
    public void beforeLoadEntites() throws Exception {
        // Rows still typed SWROFF but pointing at no WriteoffDocument keep their type; a second
        // run finds nothing left and updates zero rows.
        int updatedCount = new QueryBuilder("update AccountingTransaction set type='WROFF' where type='SWROFF' and exists (select * from WriteoffDocument wd where wd.id=documentId)")
                .executeUpdate(HibernateSession.getJDBCConnection());
        log().info("Updated " + updatedCount + " transactions");
     
        // fix productwriteoffevent type
        updatedCount = new QueryBuilder("update ProductWriteoffEvent set type='WROFF' where type='SWROFF' and exists (select * from WriteoffDocument wd where wd.id=writeoffDocumentId)")
                .executeUpdate(HibernateSession.getJDBCConnection());
        log().info("Updated " + updatedCount + " events");
    }

    @NotNull
    @Override
    public String getId() {
        return "FixWriteoffTransactionTypes";
    }

}
