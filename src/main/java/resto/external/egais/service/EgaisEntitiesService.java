/*
 * Remote operations that edit, soft-delete and restore EGAIS organization and product entities,
 * and that hand clients the incremental changes to those entities and to reply forms A. Each edit
 * loads the stored entity through the entity manager and changes it in place, so callers pass only
 * ids or value copies. Clients poll getEgaisEntitiesUpdate with the last revision they saw, and
 * optionally the date of their previous request, and get back the entities with higher revisions.
 * The same call can also attach product to alcohol-code mappings built from supplier price lists
 * by fillMappings.
 */
package resto.external.egais.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.revisions.RevisionManager;
import resto.external.egais.dao.LoadedEgaisOrganizationEntitiesDao;
import resto.external.egais.dao.LoadedEgaisProductEntitiesDao;
import resto.external.egais.dao.LoadedEgaisReplyFormsDao;
import resto.external.egais.model.EgaisEntitiesUpdate;
import resto.external.egais.model.entities.EgaisOrganizationEntity;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.entities.EgaisReplyFormA;
import resto.external.egais.transfer.EgaisConnectionSettings;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;

/**
 * Сервис для управления сущностями ЕГАИС.
 * */
@RemoteService(name = "egaisEntities")
public class EgaisEntitiesService {

    @Op(waitFlush = false)
    public static void updateEgaisOrganizationEntity(@Arg("newEntity") @NotNull ByValue<EgaisOrganizationEntity> newEntity) {
        // Only the license number print text is copied from the incoming value; every other field
        // of the stored organization keeps its current value.
        EgaisOrganizationEntity existingEntity = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisOrganizationEntity.class, newEntity.value().getId());
        existingEntity.setLicenseNumberPrintText(newEntity.value().getLicenseNumberPrintText());
        existingEntity.setModified(TerminalSessionImpl.getOperationInfo());
    }

    @Op(waitFlush = false)
    public static int deleteEgaisOrganizationEntities(@Arg("ids") @NotNull Collection<Guid> ids) {
        // Counts only entities whose flag actually changed, so an id listed twice or an already
        // deleted entity adds nothing; e.g. ids {A, A, B} with B already deleted returns 1.
        int deleted = 0;
        for (Guid id : ids) {
            EgaisOrganizationEntity entity = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisOrganizationEntity.class, id);
            if (!entity.isDeleted()) {
                entity.setDeleted(true);
                deleted++;
            }
        }
        return deleted;
    }

    @Op(waitFlush = false)
    public static int unDeleteEgaisOrganizationEntities(@Arg("ids") @NotNull Collection<Guid> ids) {
        int undeleted = 0;
        for (Guid id : ids) {
            EgaisOrganizationEntity entity = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisOrganizationEntity.class, id);
            if (entity.isDeleted()) {
                entity.setDeleted(false);
                undeleted++;
            }
        }
        return undeleted;
    }

    @Op(waitFlush = false)
    public static void updateEgaisProductEntity(@Arg("newEntities") @NotNull Collection<ByValue<EgaisProductEntity>> newEntities) {
        for (ByValue<EgaisProductEntity> newEntity : newEntities) {
            // The incoming value supplies only the minimum retail price and the deleted flag; the
            // stored entity is matched by the value's id.
            EgaisProductEntity existingEntity = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisProductEntity.class, newEntity.value().getId());
            existingEntity.setMinimumRetailPrice(newEntity.value().getMinimumRetailPrice());
            existingEntity.setDeleted(newEntity.value().isDeleted());
            existingEntity.setModified(TerminalSessionImpl.getOperationInfo());

        }
    }

    @Op(waitFlush = false)
    public static int deleteEgaisProductEntities(@Arg("ids") @NotNull Collection<Guid> ids) {
        int deleted = 0;
        for (Guid id : ids) {
            EgaisProductEntity entity = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisProductEntity.class, id);
            if (!entity.isDeleted()) {
                entity.setDeleted(true);
                deleted++;
            }
        }
        // After the flags are set, an inventory report is built for every connection of every
        // department that has EGAIS settings, even when no entity changed state. Departments whose
        // connection is RMS-managed are skipped only on a chain server.
        Collection<DepartmentEntity> departments = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class);
        for (DepartmentEntity department: departments) {
            if (!department.isDeleted() && department.getEgaisConnectionsSettings() != null
                    && !(department.getEgaisConnectionsSettings().isRmsManagedConnection() && ServerInstance.isChain())) {
                for (EgaisConnectionSettings connection: department.getEgaisConnectionsSettings().getConnections()) {
                    // The report covers a single day, from the start of the operation date to the
                    // same moment, so both bounds are equal.
                    Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());
                    EgaisInventoryService.buildInventoryReport(false, false, true, connection.getFsRarId(), null, today, today, null);
                }
            }
        }
        return deleted;
    }

    @Op(waitFlush = false)
    public static int unDeleteEgaisProductEntities(@Arg("ids") @NotNull Collection<Guid> ids) {
        int undeleted = 0;
        for (Guid id : ids) {
            EgaisProductEntity entity = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisProductEntity.class, id);
            if (entity.isDeleted()) {
                entity.setDeleted(false);
                undeleted++;
            }
        }
        return undeleted;
    }

    /** Восстановление продукции ЕГАИС по алкокоду */
    public static void unDeleteProductEntitiesByCode (@Nullable String alcCode) {
        if (alcCode == null) {
            return;
        }
        // Unlike the id-based operations, this sets no modification info, and an alcohol code with
        // no loaded product is silently ignored.
        EgaisProductEntity egaisProductEntity = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class).getByAlcCode(alcCode);
        if (egaisProductEntity != null) {
            egaisProductEntity.setDeleted(false);
        }
    }

    /**
     * Метод для получения обновлений сущностей ЕГАИС
     * @param revisionFrom - ревизия, с которой запрашиваются обновления
     * @param dateFrom - дата предыдущего запроса; если null, маппинги не заполняются
     * @return dto с сущностями, созданными/обновленными после revisionFrom
     * */
    @Op(waitFlush = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static EgaisEntitiesUpdate getEgaisEntitiesUpdate(@Arg("revisionFrom") int revisionFrom, @Arg("dateFrom") @Nullable Date dateFrom) {
        // The upper revision is read before the filtering, and the client stores it as the
        // revisionFrom of its next request, so an entity committed meanwhile comes in the next
        // reply.
        int lastRevision = RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision();
        Collection<EgaisOrganizationEntity> filteredOrganizationEntities = filterEntities(RestoServiceLocator.get(LoadedEgaisOrganizationEntitiesDao.class).getAll(), revisionFrom);
        Collection<EgaisProductEntity> filteredProductEntities = filterEntities(RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class).getAll(), revisionFrom);
        Collection<EgaisReplyFormA> filteredReplyFormAs = filterEntities(RestoServiceLocator.get(LoadedEgaisReplyFormsDao.class).getAllFormAs(), revisionFrom);
        EgaisEntitiesUpdate update;
        // With no previous date the update carries a null date and no mappings are computed at
        // all.
        if (dateFrom == null) {
            update = new EgaisEntitiesUpdate(revisionFrom, lastRevision, null, filteredOrganizationEntities, filteredProductEntities, filteredReplyFormAs);
        } else {
            Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());
            update = new EgaisEntitiesUpdate(revisionFrom, lastRevision, today, filteredOrganizationEntities, filteredProductEntities, filteredReplyFormAs);
            // The price-list revision shortcut is only valid within the same day: if dateFrom was
            // today, lists unchanged since revisionFrom can be skipped; otherwise -1 is passed so
            // that any list with a revision above -1 counts as changed and the mappings are
            // rebuilt. E.g. revisionFrom 120 with dateFrom yesterday passes -1.
            int mappingsRevisionFrom = today.equals(dateFrom) ? revisionFrom : -1;
            fillMappings(update, mappingsRevisionFrom, today);
        }
        return update;
    }

    /**
     * Keeps entities with a revision strictly greater than revisionFrom, into a new list: with
     * revisionFrom 100, revision 100 is left out and 101 is kept.
     */
    private static <T extends CachedEntity> Collection<T> filterEntities(Collection<T> allEntities, int revisionFrom) {
        Collection<T> filteredEntities = allEntities.stream()
                .filter(entity -> entity.getRevision() > revisionFrom)
                .collect(Collectors.toList());
        return filteredEntities;
    }

    /** Заполнение маппингов продукт - алкокод
     * @param revisionFrom - ревизия, после которой прайс-листы считаются изменёнными (для быстрой проверки изменений)*/
    public static void fillMappings(@NotNull WithEgaisMappings report, int revisionFrom, @NotNull Date dateTo) {

        // Uses the price lists in effect on dateTo; if none of them has a revision above
        // revisionFrom the report is left untouched.
        Collection<SupplierPriceList> lists = RestoServiceLocator.get(SupplierPriceListTable.class).getAllByDate(dateTo).values();
        boolean changed = lists.stream().anyMatch(l -> l.getRevision() > revisionFrom);
        if (!changed) {
            return;
        }

        // Items from all lists are merged into the report's existing maps, which are not cleared
        // first. Blank alcohol codes are skipped, and the set values drop duplicates. E.g. code X
        // on products P1 and P2 gives P1 to {X}, P2 to {X} and X to {P1, P2}.
        lists.stream().flatMap(list -> list.getItems().stream())
                .forEach(item -> {
                    String alcCode = item.getSupplierProduct().getEgaisAlcCode();
                    if (StringUtils.isNotBlank(alcCode)) {
                        report.getAlcCodeByProduct().computeIfAbsent(item.getNativeProduct().getId(), p -> new HashSet<>()).add(alcCode);
                        report.getProductByAlcCode().computeIfAbsent(alcCode, p -> new HashSet<>()).add(item.getNativeProduct().getId());
                    }
                });
    }

}
