/*
 * After entities are loaded, re-processes processed outgoing invoices dated from the period start
 * onward by saving each one as NEW and then as PROCESSED again. It does nothing in DB mode.
 * Otherwise it acts only in the chain edition or when replication is effectively enabled, and the
 * three services are looked up before that check.
 */
package resto.db.upgrade.script.v1_2;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentsDao;
import resto.back.store.OutgoingInvoice;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.upgrade.OldUpgradeScript;
import resto.index.IntervalCriteria;

/**
 * Проводит заново все проведённые расходные накладные начиная с даты начала периода
 */
public class OutgoingInvoiceReprocessUpgrade extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        // DB mode returns before any service lookup, logging a warning instead of reprocessing.
        if (RestoServiceLocator.DB_MODE) {
            log().warn.format("OutgoingInvoiceReprocessUpgrade doesn't work in DB-mode");
            return;
        }

        final boolean enableReplication = RestoServiceLocator.get(RestoProperties.class).isEffectivelyEnableReplication();
        final DocumentsDao docsDao = RestoServiceLocator.get(DocumentsDao.class);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Выполняется только в сетевой редакции или при включённой репликации
        if (EditionManager.INSTANCE.current().isChain() || enableReplication) {
            // The interval starts at the EntityManager's period start date, inclusive; invoices in
            // other statuses are read but skipped below.
            Collection<OutgoingInvoice> outgoingInvoices = docsDao.getDocumentsCopy(OutgoingInvoice.class, IntervalCriteria.greaterOrEqualsThan(em.getPeriodStartDate()));
            if (log().isDebugEnabled())
                log().debug("Reprocessing outgoing invoices");
            for (OutgoingInvoice oi : outgoingInvoices) {
                // The order matters: the invoice leaves PROCESSED and is saved, then is saved with
                // that status again.
                if (oi.getStatus() == DocumentStatus.PROCESSED) {
                    // Переводим в новый статус и сейвим
                    oi.saveWithStatus(DocumentStatus.NEW);

                    // Теперь проводим и сейвим
                    oi.saveWithStatus(DocumentStatus.PROCESSED);
                }
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "OutgoingInvoiceReprocessUpgrade";
    }

}
