/*
 * Everything the corporation settings screen saves in one call: the corporate hierarchy (entities,
 * stores and their cooking place mapping), cooking place types, replication configs, scheduled
 * period closings to add and remove, document numbering, budget accounts to disable, salary
 * settings, invoice defaults, error notification settings, and the images (corporation icon and
 * background, official employees' signatures by legal entity and position, and signatures to
 * delete). Every part is optional: null means "leave as it is".
 */
package resto.chain.corporation.dto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.numbering.DocumentNumberingAutoincrementValues;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.back.employees.SalarySettings;
import resto.back.images.SavedImageRequest;
import resto.back.store.StoreInfo;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.OfficialEmployeeRole;
import resto.config.CookingPlaceType;
import resto.config.scheduler.DepartmentPeriodCloseTask;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.Guid;
import resto.replication.ReplicationConfig;
import resto.watchdog.notification.NotificationConfiguration;

/**
 * The class declares no setters and its only constructor is empty, so in the shown code each
 * getter hands back the stored reference as it is, not a copy, and a field stays null unless the
 * instance was filled in some other way.
 */
@DataClass
public class CorporationSettingsRequest {

    /**
     * Elements are ByValue wrappers, as are cooking place types, replication configs, numbering
     * settings, salary settings and notification configuration. Stores, period close tasks and
     * numbering autoincrement values are passed bare.
     */
    @Nullable
    private List<ByValue<CorporatedEntity>> entities;
    @Nullable
    private List<StoreInfo> stores;
    /**
     * A two-level lookup: the outer Guid selects a map in which each cooking place type points to
     * one Guid, so a type can appear at most once under each outer key.
     */
    @Nullable
    private Map<Guid, Map<CookingPlaceType, Guid>> cookingMap;
    @Nullable
    private List<ByValue<CookingPlaceType>> cookingPlaceTypes;
    @Nullable
    private List<ByValue<ReplicationConfig>> replicationsConfigs;
    /**
     * Tasks to add come as whole objects, while tasks to remove are named only by Guid. The same
     * task could appear in both collections; nothing in this class forbids it.
     */
    @Nullable
    private Collection<DepartmentPeriodCloseTask> periodCloseTasksToSchedule;
    @Nullable
    private Collection<Guid> periodCloseTasksToRemove;
    @Nullable
    private Collection<ByValue<DocumentNumberingSettings>> documentNumberingSettings;
    @Nullable
    private Collection<DocumentNumberingAutoincrementValues> documentNumberingAutoincrementValues;
    /**
     * Budget accounts to disable are given as ids, unlike the two default invoice accounts below,
     * which are Account objects.
     */
    @Nullable
    private List<Guid> budgetAccountsToDisableId;
    @Nullable
    private ByValue<SalarySettings> salarySettings;
    /**
     * Boxed so that null, meaning leave the setting unchanged, stays distinct from false, meaning
     * no invoice is required.
     */
    @Nullable
    private Boolean incomingInvoiceIsInvoiceRequired;
    @Nullable
    private Account defaultInvoiceAccountTo;
    @Nullable
    private Account defaultInvoiceRevenueAccount;
    @Nullable
    private ByValue<NotificationConfiguration> notificationConfiguration;
    @Nullable
    private SavedImageRequest corporationIcon;
    @Nullable
    private SavedImageRequest corporationBackgroundImage;
    /**
     * Новые подписи официальных лиц: юрлицо -> должность -> изображение.
     */
    @Nullable
    private Map<Guid, Map<OfficialEmployeeRole, SavedImageRequest>> officialEmployeesSignatures;
    /**
     * Удаляемые подписи официальных лиц: юрлицо -> должности.
     */
    @Nullable
    private Map<Guid, Set<OfficialEmployeeRole>> officialEmployeesSignaturesToDelete;

    public CorporationSettingsRequest() {
    }

    @Nullable
    public List<ByValue<CorporatedEntity>> getEntities() {
        return entities;
    }

    @Nullable
    public List<StoreInfo> getStores() {
        return stores;
    }

    @Nullable
    public Map<Guid, Map<CookingPlaceType, Guid>> getCookingMap() {
        return cookingMap;
    }

    @Nullable
    public List<ByValue<CookingPlaceType>> getCookingPlaceTypes() {
        return cookingPlaceTypes;
    }

    @Nullable
    public List<ByValue<ReplicationConfig>> getReplicationsConfigs() {
        return replicationsConfigs;
    }

    @Nullable
    public Collection<DepartmentPeriodCloseTask> getPeriodCloseTasksToSchedule() {
        return periodCloseTasksToSchedule;
    }

    @Nullable
    public Collection<Guid> getPeriodCloseTasksToRemove() {
        return periodCloseTasksToRemove;
    }

    @Nullable
    public Collection<ByValue<DocumentNumberingSettings>> getDocumentNumberingSettings() {
        return documentNumberingSettings;
    }

    @Nullable
    public Collection<DocumentNumberingAutoincrementValues> getDocumentNumberingAutoincrementValues() {
        return documentNumberingAutoincrementValues;
    }

    @Nullable
    public List<Guid> getBudgetAccountsToDisableId() {
        return budgetAccountsToDisableId;
    }

    @Nullable
    public ByValue<SalarySettings> getSalarySettings() {
        return salarySettings;
    }

    /**
     * The name reads like a boolean getter, but it returns the boxed value. Callers must check for
     * null before unboxing, or they get a NullPointerException.
     */
    @Nullable
    public Boolean isIncomingInvoiceIsInvoiceRequired() {
        return incomingInvoiceIsInvoiceRequired;
    }

    @Nullable
    public Account getDefaultInvoiceAccountTo() {
        return defaultInvoiceAccountTo;
    }

    @Nullable
    public Account getDefaultInvoiceRevenueAccount() {
        return defaultInvoiceRevenueAccount;
    }

    @Nullable
    public ByValue<NotificationConfiguration> getNotificationConfiguration() {
        return notificationConfiguration;
    }

    @Nullable
    public SavedImageRequest getCorporationIcon() {
        return corporationIcon;
    }

    @Nullable
    public SavedImageRequest getCorporationBackgroundImage() {
        return corporationBackgroundImage;
    }

    @Nullable
    public Map<Guid, Map<OfficialEmployeeRole, SavedImageRequest>> getOfficialEmployeesSignatures() {
        return officialEmployeesSignatures;
    }

    /**
     * A role may be listed here and also given a new image in officialEmployeesSignatures for the
     * same legal entity; this class does not check for that overlap.
     */
    @Nullable
    public Map<Guid, Set<OfficialEmployeeRole>> getOfficialEmployeesSignaturesToDelete() {
        return officialEmployeesSignaturesToDelete;
    }

    @Override
    public String toString() {
        // Only the sizes of three lists are printed, with null for an absent list. With three
        // entities and no stores the text begins entities=3, stores=null. No other field appears,
        // so a log line never shows images, accounts or settings.
        return "CorporationSettingsRequest{entities=" + (entities == null ? null : entities.size())
                + ", stores=" + (stores == null ? null : stores.size())
                + ", replicationsConfigs=" + (replicationsConfigs == null ? null : replicationsConfigs.size()) + "}";
    }
}
