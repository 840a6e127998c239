/*
 * Handles the remote operation that saves corporation settings from one request, where each null
 * field in the request means that area is left unchanged. Employee signatures and corporation
 * images are saved first, each in its own revision-updating session. doFlushIfNeeded then bumps a
 * revision and flushes if any image changed. One transaction then links the saved signatures to
 * their employees and the saved images to the corporation, and applies every other non-null section. Error notification settings are
 * applied after that transaction, and a final flush writes the entity changes to the database.
 */
package resto.chain.corporation;

import static resto.core.RestoServiceLocator.get;
import static resto.db.hibernate.HibernateSession.execAndUpdateRevision;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.documents.DocumentService;
import resto.back.employees.EmployeesService;
import resto.back.images.SavedImageInfo;
import resto.back.reports.budget.AnnualPnLBudgetService;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.dto.CorporationSettingsRequest;
import resto.config.RestoSetupService;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.replication.backoffice.ReplicationMasterServerService;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "corporationSettings")
public class CorporationSettingsService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Сохранение настроек корпорации.
     *
     * @param settingsDto настройки корпорации
     */
    @Op
    @NotTransacted
    public static void saveCorporationSettings(
            @Arg("settingsDto")
            @NotNull CorporationSettingsRequest settingsDto
    ) {
        LOG.info.format("Updating corporation settings %s", settingsDto);

        // Maps each employee whose signature was just saved to the Guid of the saved image; it is
        // filled by the first step and read both by the revision check and inside the main
        // transaction.
        final Map<OfficialEmployee, Guid> employeesSignatureNeedUpdate = new HashMap<>();

        // сохраняем подписи сотрудников из запроса
        execAndUpdateRevision(() -> {
            // Signatures are stored before the main transaction so their Guids already exist when
            // the employees are pointed at them later.
            employeesSignatureNeedUpdate.putAll(
                CorporationImageServiceHelper
                    .saveOfficialEmployeesSignatures(settingsDto)
            );
        });

        // записываем картинки корпорации
        execAndUpdateRevision(() -> {
            CorporationImageServiceHelper.saveCorporationImages(settingsDto);
        });

        // Must run after the image saves above, because it reads the collected signatures, and
        // before the main transaction.
        doFlushIfNeeded(settingsDto, employeesSignatureNeedUpdate);

        EntityManager em = get(EntityManager.class);
        // применяем новые настройки в одной транзакции
        em.runTransacted(() -> {
            // теперь можно обновить данные по сохраненным подписям
            if (!employeesSignatureNeedUpdate.isEmpty()) {
                for (Map.Entry<OfficialEmployee, Guid> guidEntry : employeesSignatureNeedUpdate.entrySet()) {
                    // Only the Guid is wrapped here; the image itself was already stored in the
                    // first step.
                    guidEntry.getKey().setSignatureImage(new SavedImageInfo(guidEntry.getValue()));
                }
            }

            // назначаем корпорации сохраненные картинки
            CorporationImageServiceHelper.setCorporationImages(settingsDto);

            // удаляем подписи если есть необходимость
            CorporationImageServiceHelper.deleteOfficialEmployeesSignatures(settingsDto);

            // обновляем типы производств
            if (settingsDto.getCookingPlaceTypes() != null) {
                CorporationService.saveCookingPlaceTypes(settingsDto.getCookingPlaceTypes());
            }

            // обновляем юрлица/пиццерии/производства
            if (settingsDto.getEntities() != null
                    || settingsDto.getStores() != null
                    || settingsDto.getCookingMap() != null) {
                // Any one of the three sections triggers the save, and the missing ones are passed
                // as empty collections, so the call never gets null; for example, a request with
                // only stores sends an empty entity list and an empty cooking map.
                CorporationService.saveCorporatedEntities(
                        settingsDto.getEntities() == null ?
                                Lists.newArrayList() : settingsDto.getEntities(),
                        settingsDto.getStores() == null ?
                                Lists.newArrayList() : settingsDto.getStores(),
                        settingsDto.getCookingMap() == null ?
                                Maps.newHashMap() : settingsDto.getCookingMap());
            }

            // настройки репликации
            if (settingsDto.getReplicationsConfigs() != null) {
                // A new service instance is created for each save that carries replication
                // configs.
                final ReplicationMasterServerService replicationMasterServerService = new ReplicationMasterServerService();
                replicationMasterServerService.saveReplicationConfigs(settingsDto.getReplicationsConfigs());
            }

            // настройки периодов закрытия
            if (settingsDto.getPeriodCloseTasksToSchedule() != null) {
                CorporationService.schedulePeriodChanges(settingsDto.getPeriodCloseTasksToSchedule());
            }

            if (settingsDto.getPeriodCloseTasksToRemove() != null) {
                CorporationService.removeSchedules(settingsDto.getPeriodCloseTasksToRemove());
            }

            if (settingsDto.getDocumentNumberingSettings() != null) {
                DocumentService.saveOrUpdateNumberingSettings(settingsDto.getDocumentNumberingSettings());
            }

            if (settingsDto.getDocumentNumberingAutoincrementValues() != null) {
                DocumentService.setNumberingAutoIncrementValues(settingsDto.getDocumentNumberingAutoincrementValues());
            }

            if (settingsDto.getBudgetAccountsToDisableId() != null) {
                AnnualPnLBudgetService.updateHierarchyUsage(settingsDto.getBudgetAccountsToDisableId());
            }

            if (settingsDto.getSalarySettings() != null) {
                EmployeesService.updateSalarySettings(settingsDto.getSalarySettings());
            }

            // The getter returns a nullable Boolean; null means keep the current flag, and the
            // value is unboxed only after this check.
            if (settingsDto.isIncomingInvoiceIsInvoiceRequired() != null) {
                setIncomingInvoiceIsInvoiceRequired(settingsDto.isIncomingInvoiceIsInvoiceRequired());
            }

            if (settingsDto.getDefaultInvoiceAccountTo() != null) {
                setDefaultInvoiceAccountTo(settingsDto.getDefaultInvoiceAccountTo());
            }

            if (settingsDto.getDefaultInvoiceRevenueAccount() != null) {
                setDefaultInvoiceRevenueAccount(settingsDto.getDefaultInvoiceRevenueAccount());
            }
        });

        // настройки ошибок
        if (settingsDto.getNotificationConfiguration() != null) {
            // Applied outside the transaction above, so it runs only after the transacted changes
            // have been committed.
            RestoSetupService.updateErrorNotificationConfiguration(settingsDto.getNotificationConfiguration());
        }

        // сбрасываем изменения сущностей в БД
        get(EntitiesDatabaseSynchronizer.class).flushNow();
    }

    /**
     * Проверка на наличие обновлений изображений и только потом инициация обновления файла синхронизации.
     *
     * @param settingsDto настройки корпорации
     */
    private static void doFlushIfNeeded(@NotNull CorporationSettingsRequest settingsDto,
                                        Map<OfficialEmployee, Guid> employeesSignatureNeedUpdate) {
        // Returns true if any revision was bumped. If both an image and a signature changed,
        // the corporation revision and every affected legal entity revision are bumped.
        final EntityManager em = get(EntityManager.class);
        // увеличиваем ревизию корпорации при изменении иконки/фона
        // или ревизию юрлица при обновлении подписей
        final boolean hasUpdatedImages = em.callTransacted(() -> {
            boolean bumped = false;
            if (settingsDto.getCorporationIcon() != null || settingsDto.getCorporationBackgroundImage() != null) {
                // увеличиваем ревизию корпорации
                CorporationService.getCorporation().bumpRevision();
                bumped = true;
            }

            // при обновлении подписей увеличиваем ревизию юрлица
            if (!employeesSignatureNeedUpdate.isEmpty() && settingsDto.getEntities() != null) {
                for (ByValue<CorporatedEntity> entity : settingsDto.getEntities()) {
                    if (entity.value() instanceof JurPerson) {
                        // получаем исходную сущность
                        final JurPerson originalJurPerson = (JurPerson) EntityUtil.getOriginalEntity(entity);

                        // A null original means there is no stored counterpart for this entity, so
                        // the loop moves on to the next one.
                        if (originalJurPerson != null) {
                            originalJurPerson.bumpRevision();
                            bumped = true;
                        }
                    }
                }
            }

            return bumped;
        });

        // The flush happens only when a revision was bumped, so requests without image changes
        // skip this extra write.
        if (hasUpdatedImages) {
            get(EntitiesDatabaseSynchronizer.class).flushNow();
        }
    }

    private static void setIncomingInvoiceIsInvoiceRequired(boolean incomingInvoiceIsInvoiceRequired) {
        CafeSetup cafe = get(CafeSetup.class);

        // The setter call is wrapped between updating() and update() on the shared setup object,
        // and the same pattern appears in the two setters below.
        cafe.updating();
        cafe.setIncomingInvoiceIsInvoiceRequired(incomingInvoiceIsInvoiceRequired);
        cafe.update();
    }

    private static void setDefaultInvoiceAccountTo(Account accountTo) {
        CafeSetup cafe = get(CafeSetup.class);

        cafe.updating();
        // The account is stored as given; a null account never reaches this method because the
        // caller checks for null first.
        cafe.setDefaultInvoiceAccountTo(accountTo);
        cafe.update();
    }

    private static void setDefaultInvoiceRevenueAccount(Account revenueAccount) {
        CafeSetup cafe = get(CafeSetup.class);

        cafe.updating();
        // Same pattern as the other setters, applied to the default revenue account.
        cafe.setDefaultInvoiceRevenueAccount(revenueAccount);
        cafe.update();
    }

}
