/*
 * Offers department lookups as a remote service. One operation loads menu change documents by
 * departments and business days. The other methods find the department of the current server
 * instance and the CRM id of the database. All of them fetch their collaborators through
 * RestoServiceLocator on each call.
 */
package resto.chain.menu;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentsDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

/**
 * Работа с подразделениями.
 */
@RemoteService(name = "department")
public class DepartmentService {

    /**
     * Документы изменения меню указанных подразделений за учётные дни интервала, в любом статусе.
     */
    @UsesDB
    @Op
    public static Collection<TreeMenuChangeDocument> getMenuChangeDocumentsByDepartmentAndDate(
        @Arg("dateInterval") DateInterval dateInterval,
        @Arg("departments") Set<DepartmentEntity> departments) {
        // The strict bounds of the interval are turned into a business-day criteria; dateInterval
        // must not be null.
        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateInterval.getDateFromStrict(), dateInterval.getDateToStrict());
        // EnumSet.allOf passes every DocumentStatus, so documents come back in any status.
        return RestoServiceLocator.get(DocumentsDao.class)
            .getDocumentsByDepartmentsAndStatus(TreeMenuChangeDocument.class, dateCriteria, departments,
                                                EnumSet.allOf(DocumentStatus.class));
    }

    public static @NotNull DepartmentEntity getCurrentDepartment() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The ServerInstance singleton is read inside callTransacted, so this method can be called
        // without an open transaction.
        ServerInstance serverInstance = entityManager.callTransacted(()
            -> entityManager.getSingleton(ServerInstance.class));
        return serverInstance.getRmsDepartment();
    }

    public static @Nullable String getDbCrmId() {
        // A chain server takes the CRM id from the corporation, any other server from its own
        // department; that branch uses the variant that reads without callTransacted.
        return ServerInstance.isChain() ? CorporationService.getCorporation().getCrmId() : getCurrentDepartmentUnsafe().getCrmId();
    }

    /**
     * Same lookup as getCurrentDepartment, but the singleton is read directly, without wrapping it
     * in callTransacted.
     */
    public static @NotNull DepartmentEntity getCurrentDepartmentUnsafe() {
        ServerInstance serverInstance = RestoServiceLocator.get(EntityManager.class).getSingleton(ServerInstance.class);
        return serverInstance.getRmsDepartment();
    }
}
