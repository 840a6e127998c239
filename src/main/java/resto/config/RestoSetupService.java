/*
 * Serves the remote operations under the name "restoSetup" that edit venue setup: the venue image,
 * groups with their sections, cooking place types, points of sale and tables, venue and delivery
 * settings, conceptions and server properties. Most edits share one path: check the incoming
 * ByValue copy, read the stored state through EntityUtil.getOriginalEntity, apply the change with
 * EntityUtil.saveEntity or updateEntity, then fire a SetupEvents notification. Group and section
 * refreshes read the old state before updateEntity, because afterwards the attached entity already
 * holds the new values. The differences found (new product overrides, a changed main terminal)
 * drive the later revision bumps and events. Server property methods write to the properties file,
 * apply values at runtime, or both.
 */
package resto.config;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.RestoEnvironment;
import resto.RestoException;
import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.back.images.ImageService;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageRequest;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.OperationalDaySettings;
import resto.back.sales.OrderType;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.recompute.service.slidingavg.CostCorrectionSettings;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.config.tableseditor.SavedImage;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.AllEntityLoaders;
import resto.devices.Terminal;
import resto.event.SetupEvents;
import resto.front.CafeSetup;
import resto.front.FrontSessionsProperties;
import resto.front.autoAdditionSettings.AutoAdditionSettings;
import resto.front.autoAdditionSettings.AutoAdditionSettingsItem;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.front.delivery.AutoAssignDeliveryTerminalSettings;
import resto.front.delivery.DeliveryAppearanceSettings;
import resto.front.delivery.DeliveryConfirmationSettings;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.DeliverySettings;
import resto.front.delivery.DeliverySmsSendingSettings;
import resto.front.deliveryLogistics.LogisticsSettings;
import resto.frontnet.stopList.StopListService;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.notification.NotificationConfiguration;
import resto.watchdog.notification.NotificationConfigurationDao;

@RemoteService(name="restoSetup")
public class RestoSetupService
{
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Only turns Base64 output into a String in getRestoImage; Base64 output uses ASCII characters
     * alone, so the encoded text comes out unchanged.
     */
    public static final Charset BASE64_CHARSET = Charset.forName("windows-1251");
    public static final Joiner JOINER = Joiner.on("\n");

    /**
     * Each map entry is written as the key, "->", a newline and the value, and entries are joined
     * with newlines. The trace logs below use it to print cooking place type maps one item per
     * line.
     */
    public static final Joiner.MapJoiner MAP_JOINER = JOINER.withKeyValueSeparator("->\n");

    @Op
    @NotTransacted
    public static Guid setRestoImage(@NotNull @Arg("imageDto") SavedImageRequest imageDto)
    {
        CafeSetup cafe = CafeSetup.getCafe();
        Guid previousImageId = cafe.getRestoImage() == null ? null : cafe.getRestoImage().getImageId();
        Guid newImageId = imageDto.getImageId();
        HibernateSession.execAndUpdateRevision(() -> {
            ImageService.saveOrUpdateImage(imageDto);
        });
        RestoServiceLocator.get(EntityManager.class).runTransacted(cafe::bumpRevision);
        // Forces pending entity changes to the database now rather than later, so the saved image
        // and the bumped revision are written before the reference switches.
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        // updating() and update() bracket the change. The same pattern wraps the group and section
        // edits below.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            cafe.updating();
            cafe.setRestoImage(new SavedImageInfo(newImageId));
            cafe.update();
            if (previousImageId != null && !Objects.equals(previousImageId, newImageId))
                ImageService.deleteImage(previousImageId);

        });
        return newImageId;
    }

    @Op(dontSendEntityUpdates = true)
    @UsesDB
    @VisibleForFront(impersonationMode=VisibleForFront.ImpersonationMode.ALLOWED)
    public static String getRestoImage(@NotNull @Arg("imageId") Guid imageId)
    {
        // @NotNull from org.jetbrains.annotations is not checked at runtime, so this explicit
        // check is what rejects a null id.
        if(imageId == null)
            throw new IllegalArgumentException("imageId is null");
        
        // Always asks for revision 0. An id with no stored image returns an empty string instead
        // of failing.
        SavedImage image = ImageService.loadImageByIdAndRevision(imageId, 0);
        
        if(image == null)
            return "";
        
        return new String(new Base64().encode(image.getData()), BASE64_CHARSET);
    }

    @Op
    @UsesDB(write=true)
    public static void clearRestoImage()
    {
        // A cafe with no image does nothing. Otherwise the image row is loaded first, while its id
        // is still reachable through the cafe reference that is cleared next.
        CafeSetup cafe = CafeSetup.getCafe();
        if(cafe.getRestoImage() != null) {
            SavedImage image = HibernateUtil.getById(SavedImage.class, cafe.getRestoImage().getImageId());
            RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                cafe.updating();
                cafe.setRestoImage(null);
                cafe.update();
            });

            // If the row no longer exists, only the cafe reference is cleared.
            if (image != null)
                AllEntityLoaders.getEntityLoader(SavedImage.class).delete(image);
        }
    }

    @Op
    public static boolean addGroup(@Arg("group") ByValue<Group> group)
    {
        // A group sent without a department gets the current node's single department. That value
        // may itself be null, which is then stored as is.
        if (group.value().getDepartment() == null){
            ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            group.value().setDepartment(dao.getServerInstance().getCurrentNode().getSingleDepartmentOrNull());
        }
        // Checks each default cooking place setting: every cooking place must have a default
        // store, and the additional places must not repeat the primary one. It throws before
        // anything is saved.
        validateGroup(group.value().getDefaultCookingPlaceMap());
        Group savedEntity = EntityUtil.saveEntity(group);
        SetupEvents.fireCafeGroupCreated(savedEntity);

        return true;
    }

    /**
     * Returns false, without saving, when groupId matches no group. Otherwise the section is
     * checked against its own cooking place map, saved, and only then attached to the group.
     */
    @Op
    public static boolean addRestorauntSection(
        @Arg("groupId") Guid groupId, 
        @Arg("restorauntSection") ByValue<RestaurantSection> valSection)
    {
        Group group = RestoServiceLocator.get(EntityManager.class).get(Group.class, groupId);
        
        if(group == null)
            return false;

        validateSection(valSection, valSection.value().getCookingPlaceMap());

        RestaurantSection rs = EntityUtil.saveEntity(valSection);
        group.addRestorauntSection(rs);

        SetupEvents.fireSectionAdded(rs);
        return true;
    }

    /**
     * Makes newMainTerminal the group's main terminal and demotes the previous one to standby.
     * Passing the current main terminal again does nothing and fires no event.
     */
    @Op
    @VisibleForFront(impersonationMode=VisibleForFront.ImpersonationMode.ALLOWED)
    public static void swapGroupMainTerminal(@NotNull @Arg("group") Group group, @NotNull @Arg("newMainTerminal") Terminal newMainTerminal)
    {
        Terminal oldMainTerminal = group.getMainTerminal();

        if (Objects.equals(oldMainTerminal, newMainTerminal)) {
            return;
        }

        // Kept so bumpPointsOfSaleRevisions can find the points of sale tied to the old terminal's
        // register.
        Set<PointOfSale> originalPointsOfSale = group.getPointsOfSale();

        //Если смена касс происходит не через standby-терминал - это не ошибка бизнеслогики,
        // а только лишь потенциально неправильно, хотелось бы залогировать.
        if (!group.getStandbyTerminals().contains(newMainTerminal)) {
            LOG.warn.format("Main terminal is being changed to one, that is not declared as standby terminal. Group: %s, Terminal: %s",
                group, newMainTerminal);
        }

        // The old main terminal is added to the standby set before the new one is removed, so each
        // terminal ends up in exactly one role. Example: main T1 with standby {T2} becomes main T2
        // with standby {T1}.
        group.updating();
        group.setMainTerminal(newMainTerminal);
        if (oldMainTerminal != null)
            group.getStandbyTerminals().add(oldMainTerminal);
        group.getStandbyTerminals().remove(newMainTerminal);
        group.update();

        // Points of sale whose register belongs to either terminal get a new revision. Other
        // points of sale are left alone.
        bumpPointsOfSaleRevisions(group, oldMainTerminal, newMainTerminal, originalPointsOfSale);

        SetupEvents.fireCafeGroupMainCashChanged(group);
    }

    
    /**
     * Applies one edit of a group together with lists of what changed, is new or was removed in
     * its cooking place types and points of sale. It returns true or throws. Checks on order types
     * and cooking place settings run before the related writes. Product overrides added by this
     * edit are found by comparing with the stored group. The events fired at the end depend on how
     * the main terminal changed.
     */
    @Op
    public static boolean refreshGroupProperties(
        @Arg("valGroup") ByValue<Group> groupByValue, 
        @Arg("deletedCpt") List<CookingPlaceType> deletedCookingPlaceTypes,
        @Arg("changedCpt") Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> changedCookingPlaceTypes, 
        @Arg("newCpt") Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> newCookingPlaceTypes, 
        @Arg("deletedPos") List<PointOfSale> deletedPointsOfSale, 
        @Arg("changedPos") List<ByValue<PointOfSale>> changedPointsOfSale, 
        @Arg("newPos") List<ByValue<PointOfSale>> newPointsOfSale,
        @Arg("restoredPos") List<PointOfSale> restoredPointsOfSale
        ) 
    {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Refreshing group by %s", groupByValue));
            logDebug("CookingPlaceTypes", deletedCookingPlaceTypes, changedCookingPlaceTypes.entrySet(),
                newCookingPlaceTypes.entrySet());
            logDebug("PointOfSales", deletedPointsOfSale, changedPointsOfSale, newPointsOfSale);
        }

        if (LOG.isTraceEnabled()) {
            logTrace("Group.fiscalGroupOverride", groupByValue.value().getFiscalGroupOverride());
            logTrace("Cooking place types", newCookingPlaceTypes, changedCookingPlaceTypes, deletedCookingPlaceTypes);
            logTrace("PointOfSale", newPointsOfSale, changedPointsOfSale, deletedPointsOfSale);
        }

        // The edit is rejected when every non-deleted order type is excluded. Example: order types
        // {A, B} with A and B excluded throws. With no order types at all, containsAll of an empty
        // list is true, so this also throws.
        Set<Guid> excludedOrderTypeIds = groupByValue.value().getExcludedOrderTypes().stream()
            .map(Entity::getId)
            .collect(Collectors.toSet());
        List<Guid> orderTypeIds = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(OrderType.class).stream()
            .map(Entity::getId)
            .collect(Collectors.toList());

        if (excludedOrderTypeIds.containsAll(orderTypeIds)) {
            throw DisplayableException.error(RestoServerErrors.AllOrderTypesExcludedFromGroup,
                groupByValue.value().getName());
        }

        // A section may not use an excluded order type as its default. The error names the order
        // type, the group and the section.
        for (RestaurantSection section : groupByValue.value().getRestaurantSections()) {
            if (section.getDefaultOrderType() != null && excludedOrderTypeIds.contains(section.getDefaultOrderType().getId())) {
                throw DisplayableException.error(RestoServerErrors.RestaurantSectionHasExcludedOrderTypeAsDefault,
                    section.getDefaultOrderType().getName(), groupByValue.value().getName(), section.getName());
            }
        }

        if (groupByValue.value().getDepartment() == null){
            ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            groupByValue.value().setDepartment(dao.getServerInstance().getCurrentNode().getSingleDepartmentOrNull());
        }

        Group originalGroup = EntityUtil.getOriginalEntity(groupByValue);
        Terminal oldMainTerminal = originalGroup.getMainTerminal();
        Set<PointOfSale> originalPointsOfSale = originalGroup.getPointsOfSale();

        Map<Product, CookingPlaceTypeSettings> oldCookingPlaceOverride = originalGroup.getCookingPlaceOverride();
        Group group = EntityUtil.updateEntity(groupByValue);

        logTrace("Updated Group.fiscalGroupOverride", group.getFiscalGroupOverride());
        
        // Products that had no cooking place override before this edit. Each one gets its own
        // event at the end, once the group is saved.
        List<Product> newProductsOverrides = new ArrayList<Product>();
        for(Map.Entry<Product, CookingPlaceTypeSettings> entry : groupByValue.value().getCookingPlaceOverride().entrySet()){
            validateCookingPlaceTypeSettings(entry.getValue());
            if(!oldCookingPlaceOverride.containsKey(entry.getKey())){
                newProductsOverrides.add(entry.getKey());
            }
        }
        
        group.setCookingPlaceOverride(groupByValue.value().getCookingPlaceOverride());

        // New types are saved first and changed types updated. Both are checked, then put into the
        // group's default cooking place map under the attached entity.
        for (Map.Entry<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> entry : newCookingPlaceTypes.entrySet()) {
            CookingPlaceType cookingPlaceType = EntityUtil.saveEntity(entry.getKey());
            CookingPlaceTypeSettings cptSettings = entry.getValue();
            validateCookingPlaceTypeSettings(cptSettings);
            group.addDefaultCookingPlace(cookingPlaceType, cptSettings);
        }
        
        for (Map.Entry<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> entry : changedCookingPlaceTypes.entrySet()) {
            CookingPlaceType cookingPlaceType = EntityUtil.updateEntity(entry.getKey());
            CookingPlaceTypeSettings cptSettings = entry.getValue();
            validateCookingPlaceTypeSettings(cptSettings);
            group.addDefaultCookingPlace(cookingPlaceType, cptSettings);
        }

        // On a replicating server, deleting cooking place types is refused with a displayable
        // error. New and changed types above have already been applied to the attached entities by
        // the time this throws.
        if (ServerInstance.getCurrent().isReplicatingRMS() && !deletedCookingPlaceTypes.isEmpty()) {
            throw new DisplayableException(LocalizationUtil.getMessage(RestoServerErrors.Cooking_place_type_must_be_deleted_in_chain,
                BrandInfo.SERVER_INSTANCE, BrandInfo.CHAIN_APP_WIN));
        }

        for (CookingPlaceType cookingPlaceType : deletedCookingPlaceTypes) {
            cookingPlaceType.detachAndMarkDeleted();
        }
        
        for (ByValue<PointOfSale> newPos : newPointsOfSale) {
            PointOfSale pos = EntityUtil.saveEntity(newPos);
            group.addPointOfSale(pos);
        }

        // deletedPos and restoredPos only provide ids. A point of sale is marked deleted or
        // restored only if it also comes in changedPos. Deletion is checked first, so an id in
        // both lists is deleted.
        List<Guid> deletedPosIds = EntityUtil.getEntitiesIds(deletedPointsOfSale);
        List<Guid> restoredPosIds = EntityUtil.getEntitiesIds(restoredPointsOfSale);
        for (ByValue<PointOfSale> changedPos : changedPointsOfSale) {
            PointOfSale attachedPointOfSale = EntityUtil.updateEntity(changedPos);
            
            if (deletedPosIds.contains(attachedPointOfSale.getId())) {
                attachedPointOfSale.markDeleted();
            } else if (restoredPosIds.contains(attachedPointOfSale.getId())) {
                attachedPointOfSale.setDeleted(false);
            }

            group.addPointOfSale(attachedPointOfSale);
        }

        // установка/сброс кассового аппарата
        Set<PointOfSale> pointsOfSale = group.getPointsOfSale();
        // The group's register is cleared and then set from the first point of sale that has one.
        // A group with no registered points of sale ends with none. With several, the set's
        // iteration order decides which one wins.
        group.setCashRegister(null);
        for (PointOfSale point : pointsOfSale) {
            if (point.getCashRegister() != null) {
                group.setCashRegister(point.getCashRegister());
                break;
            }
        }
                
        EntityUtil.resolveReferences(groupByValue.value());

        // Fiscal section and fiscal group override maps are cleared and copied again in full from
        // the incoming value, after references were resolved, rather than merged entry by entry.
        group.clearFiscalSectionMap();
        group.addFiscalSectionMap(groupByValue.value().getFiscalSectionMap());

        group.clearFiscalGroupOverride();
        group.addFiscalGroupOverrides(groupByValue.value().getFiscalGroupOverride());

        group.clearFiscalGroupOverrideByOrderType();
        group.addFiscalGroupOverridesByOrderType(groupByValue.value().getFiscalGroupOverrideByOrderType());

        group.mergeSaveOrUpdate();

        Terminal newMainTerminal = group.getMainTerminal();
        // Uses the original points of sale, so a point of sale that has just been removed from the
        // group is still bumped if it belonged to the old terminal.
        bumpPointsOfSaleRevisions(group, oldMainTerminal, newMainTerminal, originalPointsOfSale);

        // If the main terminal is removed, the missing-register event fires only when there was
        // one before and the group still has points of sale. A change is detected by comparing
        // ids, and it also covers a first assignment.
        if (newMainTerminal == null) {
            if (oldMainTerminal != null && CollectionUtils.isNotEmpty(group.getPointsOfSale())) {
                SetupEvents.fireCafeGroupMainCashNotPresent(group);
            }
        }
        else if (oldMainTerminal == null || !oldMainTerminal.getId().equals(newMainTerminal.getId())) {
            SetupEvents.fireCafeGroupMainCashChanged(group);
        }

        SetupEvents.fireCafeGroupUpdated(group);
        
        for(Product newProductOverride : newProductsOverrides){
            SetupEvents.fireProductOverrideCafeGroup(newProductOverride);
        }
        
        return true;
    }

    /**
     * Bumps the revision of each point of sale whose cash register agent matches the old or new
     * main terminal's agent. Old matches are searched in the original set and reloaded by id. New
     * matches come from the group's current set. The HashSet bumps a point of sale found both ways
     * only once. Example: old agent A, new agent B; POS1 on A, POS2 on B, POS3 without a register
     * → POS1 and POS2 are bumped.
     */
    private static void bumpPointsOfSaleRevisions(
        @NotNull Group group,
        @Nullable Terminal oldMainTerminal,
        @Nullable Terminal newMainTerminal,
        @NotNull Collection<PointOfSale> originalPointsOfSale)
    {
        Set<PointOfSale> pointsOfSaleToBumpRevision = Sets.newHashSet();
        if (oldMainTerminal != null) {
            List<PointOfSale> originalPointsOfSaleToBump = EntityUtil.getExistingEntitiesByIds(PointOfSale.class,
                EntityUtil.getEntitiesIds(originalPointsOfSale.stream()
                    .filter(i -> i.getCashRegister() != null && i.getCashRegister().getAgentId() != null)
                    .filter(i -> i.getCashRegister().getAgentId().equals(oldMainTerminal.getAgentId()))
                    .collect(Collectors.toList()))
            );
            pointsOfSaleToBumpRevision.addAll(originalPointsOfSaleToBump);
        }

        if (newMainTerminal != null) {
            group.getPointsOfSale().stream()
                .filter(i -> i.getCashRegister() != null && i.getCashRegister().getAgentId() != null)
                .filter(i -> i.getCashRegister().getAgentId().equals(newMainTerminal.getAgentId()))
                .forEach(pointsOfSaleToBumpRevision::add);
        }

        for (PointOfSale pos : pointsOfSaleToBumpRevision) {
            pos.bumpRevision();
        }
    }

    /**
     * Writes the three lists under "<type> created/changed/deleted". Empty ones are skipped by the
     * single-collection overload.
     */
    private static void logTrace(String type, List<?> newCookingPlaceTypes, List<?> changedCookingPlaceTypes,
        List<?> deletedCookingPlaceTypes)
    {
        logTrace(type + " created", newCookingPlaceTypes);
        logTrace(type + " changed", changedCookingPlaceTypes);
        logTrace(type + " deleted", deletedCookingPlaceTypes);
    }

    /**
     * Same as above, but the created and changed items are maps from a cooking place type to its
     * settings.
     */
    private static void logTrace(String type, Map<?, ?> newCookingPlaceTypes, Map<?, ?> changedCookingPlaceTypes,
        List<?> deletedCookingPlaceTypes)
    {
        logTrace(type + " created", newCookingPlaceTypes);
        logTrace(type + " changed", changedCookingPlaceTypes);
        logTrace(type + " deleted", deletedCookingPlaceTypes);
    }

    private static void logTrace(String name, Map<?, ?> map) {
        if (!map.isEmpty()) {
            LOG.trace(String.format("%s=\n%s", name, MAP_JOINER.join(map)));
        }
    }
    
    private static void logTrace(String name, Collection<?> collection) {
        if (!collection.isEmpty()) {
            LOG.trace(String.format("%s=\n%s", name, JOINER.join(collection)));
        }
    }

    /**
     * Counts only, at debug level. Full contents go to the trace overloads.
     */
    private static void logDebug(String type, Collection<?> deleted, Collection<?> changed, Collection<?> created) {
        LOG.debug(String.format("%s deleted=%d, changed=%d, new=%d", type, deleted.size(), changed.size(), created.size()));
    }

    /**
     * Starts from a copy of the stored map, so the stored map is not changed. It then adds the
     * changed entries, then the new ones (a new entry wins on the same key), and finally drops the
     * deleted keys. Example: old {X→s1}, changed {X→s2}, new {Y→s3} gives {X→s2, Y→s3}.
     */
    private static HashMap<CookingPlaceType, CookingPlaceTypeSettings> getPlaceTypeMap(
        Map<CookingPlaceType, CookingPlaceTypeSettings> oldPlaceTypes, List<CookingPlaceType> deletedCpt,
        Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> changedCpt,
        Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> newCpt)
    {
        HashMap<CookingPlaceType, CookingPlaceTypeSettings> placeTypes = Maps.newHashMap(oldPlaceTypes);

        for (Map.Entry<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> entry : changedCpt.entrySet()) {
            placeTypes.put(entry.getKey().value(), entry.getValue());
        }

        for (Map.Entry<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> entry : newCpt.entrySet()) {
            placeTypes.put(entry.getKey().value(), entry.getValue());
        }

        placeTypes.keySet().removeAll(deletedCpt);

        return placeTypes;
    }

    private static void validateGroup(Map<CookingPlaceType, CookingPlaceTypeSettings> defaultCookingPlaceMap) {
        defaultCookingPlaceMap.values().forEach(RestoSetupService::validateCookingPlaceTypeSettings);
    }

    /**
     * Every cooking place in the settings must have a default store. A cooking place listed as
     * both primary and additional is rejected by name.
     */
    private static void validateCookingPlaceTypeSettings(CookingPlaceTypeSettings cptSettings) {
        cptSettings.getAllCookingPlaces().forEach(RestoSetupService::validateSection);
        if (cptSettings.getAdditionalCookingPlaces().contains(cptSettings.getCookingPlace()))
            throw DisplayableException.error(RestoServerErrors.Error_Additional_cooking_places_contain_primary_cooking_place,
                cptSettings.getCookingPlace().getName());
    }

    private static void validateSection(RestaurantSection restaurantSection) {
        // Null places pass. This check only rejects a present section that has no default store.
        if (restaurantSection != null && restaurantSection.getDefaultStore() == null) {
            throw DisplayableException.error(RestoServerErrors.Error_Cooking_place_store_not_specified, restaurantSection.getName());
        }
    }

    /**
     * Rejects a section whose default order type is excluded by its group, then applies the table
     * and cooking place changes. The two flags are set on the attached section after the first
     * save and stored by the second. Product override events fire after the section update event.
     * A section with no group skips the order type check.
     */
    @Op
    public static boolean refreshSectionProperties(
        @Arg("valSection") ByValue<RestaurantSection> valSection, 
        @Arg("changedCpt") Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> changedCpt,
        @Arg("deletedTbl") List<Table> deletedTbl, 
        @Arg("changedTbl") List<ByValue<Table>> changedTbl, 
        @Arg("newTbl") List<ByValue<Table>> newTbl,
        @Arg("restoredTbl") List<Table> restoredTbl,
        @Arg("waiterCanOpenOthersOrders") boolean waiterCanOpenOthersOrders,
        @Arg("roundTablesInSectionSchema") boolean roundTablesInSectionSchema)
    {
        if(LOG.isInfoEnabled()) {
            LOG.info("Refreshing section properties, tables deleted=" + deletedTbl.size() + ", changed=" + changedTbl.size() + ", new=" + newTbl.size() + "; cooking places changed=" + changedCpt.size());
        }

        Group group = valSection.value().getGroup();
        if (group != null) {
            Set<Guid> excludedOrderTypeIds = group.getExcludedOrderTypes().stream()
                .map(Entity::getId)
                .collect(Collectors.toSet());

            OrderType defaultOrderType = valSection.value().getDefaultOrderType();
            if (defaultOrderType != null && excludedOrderTypeIds.contains(defaultOrderType.getId())) {
                throw DisplayableException.error(RestoServerErrors.RestaurantSectionHasExcludedOrderTypeAsDefault,
                    defaultOrderType.getName(), group.getName(), valSection.value().getName());
            }
        }

        List<Product> productOverrides = new ArrayList<>();

        RestaurantSection section = refreshSectionPropertiesInternal(valSection, changedCpt, deletedTbl,
            changedTbl, newTbl, restoredTbl, productOverrides);

        section.mergeSaveOrUpdate();

        section.setWaiterCanOpenOthersOrders(waiterCanOpenOthersOrders);
        section.setRoundTablesInSectionSchema(roundTablesInSectionSchema);
        section.mergeSaveOrUpdate();

        SetupEvents.fireCafeSectionUpdated(section);

        productOverrides.forEach(SetupEvents::fireProductOverrideCafeSection);

        return true;
    }

    /**
     * Returns the attached section with all changes applied and adds newly overridden products to
     * productOverrides. The stored terminals and maps are read before updateEntity. The terminal
     * set is copied into a new HashSet so it keeps the old members after the update.
     */
    private static RestaurantSection refreshSectionPropertiesInternal(
        @Arg("valSection") ByValue<RestaurantSection> valSection,
        @Arg("changedCpt") Map<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> changedCpt,
        @Arg("deletedTbl") List<Table> deletedTbl,
        @Arg("changedTbl") List<ByValue<Table>> changedTbl,
        @Arg("newTbl") List<ByValue<Table>> newTbl,
        @Arg("restoredTbl") List<Table> restoredTbl,
        @Arg("productOverrides") List<Product> productOverrides)
    {
        HashSet<Terminal> oldTerminals = new HashSet<>(EntityUtil.getOriginalEntity(valSection).getTerminals());
        Map<CookingPlaceType, CookingPlaceTypeSettings> oldPlaceTypes = EntityUtil.getOriginalEntity(valSection).getCookingPlaceMap();
        // The changed types are laid over the stored map only to check the result. Nothing is
        // saved here.
        Map<CookingPlaceType, CookingPlaceTypeSettings> newPlaceTypes = getPlaceTypeMap(oldPlaceTypes, Collections.emptyList(), changedCpt, Collections.emptyMap());
        validateSection(valSection, newPlaceTypes);

        Map<Product, CookingPlaceTypeSettings> oldProductsOverries = EntityUtil.getOriginalEntity(valSection).getCookingPlaceOverride();
        Map<Product, CookingPlaceTypeSettings> newProductsOverrides = valSection.value().getCookingPlaceOverride();

        for(Product product : newProductsOverrides.keySet()){
            if(!oldProductsOverries.containsKey(product)) {
                productOverrides.add(product);
            }
        }

        RestaurantSection section = EntityUtil.updateEntity(valSection);

        Map<CookingPlaceType, CookingPlaceTypeSettings> mapCpt = section.getCookingPlaceMap();

        // A null setting in changedCpt removes that cooking place type from the section. Any other
        // value replaces the entry.
        for (Map.Entry<ByValue<CookingPlaceType>, CookingPlaceTypeSettings> entry : changedCpt.entrySet()) {
            CookingPlaceType cpt = EntityUtil.updateEntity(entry.getKey());
            CookingPlaceTypeSettings cptSettings = entry.getValue();
            if (cptSettings != null) {
                mapCpt.put(cpt, cptSettings);
            } 
            else {
                mapCpt.remove(cpt);
            }
        }

        EntityUtil.resolveReferences(section);

        section.update();

        for (ByValue<Table> valTable : newTbl) {
            Table t = EntityUtil.saveEntity(valTable);
            section.addTable(t);
        }

        // As with points of sale, deleted and restored tables are acted on only when they also
        // come in changedTbl. Deletion wins over restoration.
        List<Guid> deletedTableIds = EntityUtil.getEntitiesIds(deletedTbl);
        List<Guid> restoredTableIds = EntityUtil.getEntitiesIds(restoredTbl);
        for (ByValue<Table> valTable : changedTbl) {
            Table attachedTable = EntityUtil.updateEntity(valTable);

            if (deletedTableIds.contains(attachedTable.getId())) {
                attachedTable.markDeleted();
            } else if (restoredTableIds.contains(attachedTable.getId())) {
                attachedTable.setDeleted(false);
            }

            section.addTable(attachedTable);
        }

        // Keeps the terminal side in step. Every current terminal lists the section, and terminals
        // that served it before this edit but no longer do drop it.
        for (Terminal t : section.getTerminals()) {
            t.addRestaurantSection(section);
        }

        for(Terminal t : oldTerminals) {
            if(!section.hasTerminal(t)) {
                t.removeRestaurantSection(section);
            }
        }

        // Set after resolveReferences, straight from the incoming value.
        section.setDefaultPriceCategory(valSection.value().getDefaultPriceCategory());

        return section;
    }

    /**
     * Checks the given cooking place map and the section's product overrides. A section that
     * already exists and is sent without a default store is refused if any non-deleted section or
     * group still uses it as a cooking place. The error names that user. New sections, which have
     * no original entity, skip the scan.
     */
    private static void validateSection(
        ByValue<RestaurantSection> valSection, Map<CookingPlaceType, CookingPlaceTypeSettings> cookingPlaceMap) {
        cookingPlaceMap.values().forEach(RestoSetupService::validateCookingPlaceTypeSettings);
        valSection.value().getCookingPlaceOverride().values().forEach(RestoSetupService::validateCookingPlaceTypeSettings);

        RestaurantSection originalEntity = EntityUtil.getOriginalEntity(valSection);
        if (valSection.value().getDefaultStore() == null && originalEntity != null) {

            for (RestaurantSection section : RestoServiceLocator.get(EntityManager.class).getAll(RestaurantSection.class)) {
                if (section.isDeleted())
                    continue;
                if (section.getCookingPlaceMap().values().stream()
                    .anyMatch(cptSettings -> cptSettings.getAllCookingPlaces().contains(originalEntity)))
                    throw RestoException.format("Section used as cooking place for %s must have a store",
                        section.getName());
            }

            for (Group group : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
                if (group.isDeleted())
                    continue;
                if (group.getDefaultCookingPlaceMap().values().stream()
                    .anyMatch(cptSettings -> cptSettings.getAllCookingPlaces().contains(originalEntity)))
                    throw RestoException.format("Section used as cooking place for %s must have a store",
                        group.getName());
            }
        }
    }
    
    @Op
    public static boolean deleteSection(@Arg("section") RestaurantSection section) {
        // Terminals are detached before the deleted mark, so no terminal keeps pointing at a
        // deleted section.
        section.removeTerminals();
        section.markDeleted();

        SetupEvents.fireCafeSectionDeleted(section);

        return true;
    }
    
    @Op
    public static boolean deleteGroup(@Arg("group") Group group) {
        // Deletes each section through deleteSection, working on a copy of the list so the loop
        // never runs over the group's own collection while sections change. Points of sale are
        // marked deleted too, then the group.
        List<RestaurantSection> listSections = new ArrayList<RestaurantSection>(group.getRestaurantSections());
        for (RestaurantSection rs : listSections) {
            deleteSection(rs);
        }

        Set<PointOfSale> pointsOfSale = group.getPointsOfSale();
        if (pointsOfSale != null) {
            for (PointOfSale pointOfSale : Lists.newArrayList(pointsOfSale)) {
                pointOfSale.markDeleted();
            }
        }

        group.markDeleted();

        SetupEvents.fireCafeGroupDeleted(group);

        return true;
    }

    @Op
    public static void restoreGroup(@Arg("group") Group group)
    {
        // Only the group is restored, and its default table is cleared. Its sections and points of
        // sale stay deleted until restored on their own.
        group.setDeleted(false);
        group.setDefaultTable(null);

        SetupEvents.fireCafeGroupRestored(group);
    }

    @Op
    public static void restoreRestaurantSection(@Arg("restaurantSection") RestaurantSection section)
    {
        section.setDeleted(false);

        SetupEvents.fireCafeRestaurantSectionRestored(section);
    }

    @Op
    public static void updateCafeSetup(@Arg("cafeSetup") ByValue<CafeSetup> cafeSetup)
    {
        // Outside a chain server, business date and operational day settings are copied to the
        // current department only when either one differs. Each checks below compares the stored
        // cafe setup with the incoming value before updateEntity overwrites the stored one.
        cafeSetup.value().validateUserInput();
        if (!ServerInstance.isChain()) {
            DepartmentEntity currentDepartment = ServerInstance.getCurrent().getRmsDepartment();
            BusinessDateSettings dateSettings = cafeSetup.value().getBusinessDateSettings();
            OperationalDaySettings daySettings = cafeSetup.value().getOperationalDaySettings();
            if (!dateSettings.equals(currentDepartment.getBusinessDateSettings()) ||
                !daySettings.equals(currentDepartment.getOperationalDaySettings()))
            {
                currentDepartment.setOperationalDaySettings(cafeSetup.value().getOperationalDaySettings());
                currentDepartment.setBusinessDateSettings(cafeSetup.value().getBusinessDateSettings());
            }
        }

        CafeSetup originalCafeSetup = CafeSetup.getCafe();

        if (originalCafeSetup.isPackedStatusOnCookingEnabled() != cafeSetup.value().isPackedStatusOnCookingEnabled()) {
            // Switching packed status on cooking applies the new value to every section the entity
            // manager returns.
            for(RestaurantSection section : RestoServiceLocator.get(EntityManager.class).getAll(RestaurantSection.class)) {
                section.applyPackedStatus(cafeSetup.value().isPackedStatusOnCookingEnabled());
            }
        }

        if (originalCafeSetup.isUseStopListForGroup() != cafeSetup.value().isUseStopListForGroup()) {
            // Turning on stop lists per group is refused while front balances update
            // automatically. Turning it off always passes to the stop list service.
            if (cafeSetup.value().isUseStopListForGroup() && RestoServiceLocator.get(RestoProperties.class).isFrontBalancesAutoUpdate()) {
                throw DisplayableException.error(RestoServerErrors.ErrorFrontBalanceAutoUpdateSettings);
            }

            StopListService.onUseStopListForGroupChanged(cafeSetup.value().isUseStopListForGroup());
        }

        EntityUtil.updateEntity(cafeSetup);

        SetupEvents.fireCafeSettingsUpdated(CafeSetup.getCafe());
    }

    @Op
    public static void updateDeliverySettings(@Arg("deliverySettings") ByValue<DeliverySettings> deliverySettings)
    {
        // Only this update and updateDeliveryRestrictions fire the cafe settings event. The other
        // delivery updates persist without one.
        EntityUtil.updateEntity(deliverySettings);

        SetupEvents.fireCafeSettingsUpdated(CafeSetup.getCafe());
    }

    @Op
    public static void updateDeliverySmsSendingSettings(@Arg("deliverySmsSendingSettings") ByValue<DeliverySmsSendingSettings> deliverySmsSendingSettings)
    {
        EntityUtil.updateEntity(deliverySmsSendingSettings);
    }

    @Op
    public static void updateDeliveryAppearanceSettings(@Arg("deliveryAppearanceSettings") ByValue<DeliveryAppearanceSettings> deliveryAppearanceSettings)
    {
        EntityUtil.updateEntity(deliveryAppearanceSettings);
    }

    @Op
    public static void updateLogisticsSettings(@Arg("logisticsSettings") ByValue<LogisticsSettings> logisticsSettings)
    {
        EntityUtil.updateEntity(logisticsSettings);
    }

    @Op
    public static void updateDeliveryConfirmationSettings(@Arg("deliveryConfirmationSettings") ByValue<DeliveryConfirmationSettings> deliveryConfirmationSettings)
    {
        EntityUtil.updateEntity(deliveryConfirmationSettings);
    }

    /**
     * The create, edit and delete operations for auto addition persist the settings the same way.
     * They differ only in the event fired, and the item is used for that event alone.
     */
    @Op
    public static void createAutoAdditionSettings(@Arg("autoAdditionSettings") ByValue<AutoAdditionSettings> autoAdditionSettings,
                                                  @Arg("autoAdditionSettingsItem") AutoAdditionSettingsItem autoAdditionSettingsItem)
    {
        EntityUtil.updateEntity(autoAdditionSettings);

        SetupEvents.fireAutoAdditionSettingsCreated(autoAdditionSettingsItem);
    }

    @Op
    public static void editAutoAdditionSettings(@Arg("autoAdditionSettings") ByValue<AutoAdditionSettings> autoAdditionSettings,
                                                @Arg("autoAdditionSettingsItem") AutoAdditionSettingsItem autoAdditionSettingsItem)
    {
        EntityUtil.updateEntity(autoAdditionSettings);

        SetupEvents.fireAutoAdditionSettingsEdited(autoAdditionSettingsItem);
    }

    @Op
    public static void deleteAutoAdditionSettings(@Arg("autoAdditionSettings") ByValue<AutoAdditionSettings> autoAdditionSettings,
                                                  @Arg("autoAdditionSettingsItem") AutoAdditionSettingsItem autoAdditionSettingsItem)
    {
        EntityUtil.updateEntity(autoAdditionSettings);

        SetupEvents.fireAutoAdditionSettingsDeleted(autoAdditionSettingsItem);
    }

    @Op
    @ApiVisibleMethod
    public static void updateDeliveryRestrictions(@Arg("deliveryRestrictions") ByValue<DeliveryRestrictions> deliveryRestrictions,
        @Arg("autoAssignSettings") ByValue<AutoAssignDeliveryTerminalSettings> autoAssignSettings)
    {
        EntityUtil.updateEntity(deliveryRestrictions);
        EntityUtil.updateEntity(autoAssignSettings);
        SetupEvents.fireCafeSettingsUpdated(CafeSetup.getCafe());
    }

    @Op
    public static void updateIikoCard51Settings(@Arg("iikoCard51Settings") ByValue<IikoCard51Settings> iikoCard51Settings)
    {
        // The settings must carry the predefined id. Any other id throws before saving, so only
        // one such record can exist; saveOrUpdate creates it on first use.
        if(!Objects.equals(iikoCard51Settings.value().getId(), PredefinedGuids.IIKOCARD51_SETTINGS.getId()))
            throw RestoException.format(
                "IikoCard51Settings must be singleton with predefined ID %s. There was an attempt to save it with id %s.",
                PredefinedGuids.IIKOCARD51_SETTINGS.getId(), iikoCard51Settings.value().getId());

        EntityUtil.saveOrUpdateEntity(iikoCard51Settings);
        SetupEvents.fireIikoCard51SettingsUpdated();
    }

    @Op
    @NotTransacted
    public static void updateErrorNotificationConfiguration(
        @NotNull @Arg("config") ByValue<NotificationConfiguration> config)
    {
        RestoServiceLocator.get(NotificationConfigurationDao.class).update(config);
    }

    @Op
    public static void updateGroupLocation(@Arg("items") List<ByValue<GroupLocation>> items)
    {
        for (ByValue<GroupLocation> item : items) {
            item.value().mergeSaveOrUpdate();
        }
    }

    @Op
    public static void updateConception(@Arg("conception") ByValue<Conception> updatingConception)
    {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // product groups that belong only to this conception lose the chain root flag
        Collection<ProductGroup> previousGroups = new HashSet<>();

        Conception storedConception = em.get(Conception.class, updatingConception.value().getId());
        if (storedConception != null) {
            previousGroups.addAll(storedConception.getProductGroups());
            List<Conception> conceptions = em.getAllNotDeletedCopy(Conception.class);
            for (Conception conception : conceptions) {
                // Skips the conception being edited by id, or its own groups would all be removed
                // from previousGroups.
                if (conception.getId().equals(storedConception.getId())) {
                    continue;
                }
                previousGroups.removeAll(conception.getProductGroups());
            }
            // The deleted state is copied onto the stored entity before the save below.
            storedConception.setDeleted(updatingConception.value().isDeleted());
        }
        updateChainRootFlag(previousGroups, false);

        EntityUtil.saveOrUpdateEntity(updatingConception);

        if (!updatingConception.value().isDeleted()) {
            updateChainRootFlag(updatingConception.value().getProductGroups(), true);
        }
    }

    private static void updateChainRootFlag(@NotNull Iterable<ProductGroup> groups, boolean flag)
    {
        for (final ProductGroup group : groups) {
            // Null entries in a conception's group list are skipped.
            if (group != null) {
                group.setChainRoot(flag);
            }
        }
    }

    @Op(dontSendEntityUpdates = true)
    public static String getDepartmentId() {
        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        return dao.getServerInstance().getCurrentNode().getRmsDepartment().getDepartmentId();
    }

    @Op
    public static void updateFrontSessionsProperties(@Arg("sessionsProperties") ByValue<FrontSessionsProperties> sessionsProperties) {
        Collection<FrontSessionsProperties> storedProperties = RestoServiceLocator.get(EntityManager.class)
            .getAll(FrontSessionsProperties.class);
        // When no stored record exists, a new one is built from the incoming value and saved.
        // Otherwise the existing record is updated.
        if (storedProperties == null || storedProperties.isEmpty()) {
            FrontSessionsProperties properties = new FrontSessionsProperties(sessionsProperties.value());
            properties.save();
            LOG.info("FrontSessionsProperties object is recreated.");
        } else {
            EntityUtil.updateEntity(sessionsProperties);
        }
    }

    /**
     * These property getters only read RestoProperties. They run without a transaction, send no
     * entity updates and don't wait for a flush.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static boolean isEnableToSaveDeliveryWithoutTerminal() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return properties.isEnableToSaveDeliveryWithoutTerminal();
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static int getDeliveryListUpdateCooldownSec() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return properties.getDeliveryListUpdateCooldownSec();
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static boolean isEnableToCreateDeliveryWithoutCustomer() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return properties.isEnableToCreateDeliveryWithoutCustomer();
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static boolean isEnableManualDeliveryZones() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return properties.isEnableManualDeliveryZones();
    }

    /**
     * Returns TABLE_SERVICE if any non-deleted group uses table service, otherwise FAST_FOOD,
     * including when there are no groups. The loop stops once both modes are seen. Any other mode
     * throws.
     */
    @Op
    public static GroupServiceMode getMajorServiceMode() {
        boolean tableServiceGroupExists = false;
        boolean fastFoodGroupExists = false;

        for (Group group : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Group.class)) {
            switch(group.getServiceMode()) {
                case FAST_FOOD:
                    fastFoodGroupExists = true;
                    break;
                case TABLE_SERVICE:
                    tableServiceGroupExists = true;
                    break;
                default:
                    throw RestoException.format("Unknown group service mode: %s", group.getServiceMode());
            }

            if (tableServiceGroupExists && fastFoodGroupExists) {
                break;
            }
        }

        if (tableServiceGroupExists) {
            return GroupServiceMode.TABLE_SERVICE;
        }
        return GroupServiceMode.FAST_FOOD;
    }

    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @Nullable
    public static String getServerProperty(@NotNull @Arg("name") String name) {
        // Reads the in-memory environment value, which may be null when the property is not set.
        return RestoServiceLocator.get(RestoEnvironment.class).getProperty(name);
    }

    /**
     * Было реализовано для RMS-36365, но потом решили вернуться на getServerProperty, пока нигде не используется
     */
    @IgnoreUsageCheck("Было реализовано для RMS-36365, но потом решили вернуться на getServerProperty, пока нигде не используется")
    @Op
    @NotTransacted
    @Nullable
    public static String getSavedServerProperty(@NotNull @Arg("name") String name,
        @Arg("loadFromMemory") boolean loadFromMemory) {
        // Reads the properties file on every call. When the file lacks the name and loadFromMemory
        // is true, the in-memory value is returned instead. A read failure becomes a displayable
        // error with the IOException as its cause.
        try {
            Properties savedProperties = RestoServiceLocator.get(RestoEnvironment.class).loadPropertiesFromFile();
            String res = savedProperties.getProperty(name);

            if (res == null && loadFromMemory) {
                res = getServerProperty(name);
            }

            return res;
        } catch (IOException e) {
            throw DisplayableException.message(RestoServerErrors.FailedToLoadServerSettings)
                .code(Err.RMS_36365_1)
                .cause(e);
        }
    }

    @Op
    @NotTransacted
    @ApiVisibleMethod
    @NotNull
    public static Map<String, String> getServerProperties(@NotNull @Arg("propertyNames") List<String> propertyNames) {
        // Every requested name becomes a key, even with a null value when unset. A name requested
        // twice appears once.
        Map<String, String> result = new HashMap<>();

        for(String propertyName : propertyNames) {
            result.put(propertyName, getServerProperty(propertyName));
        }

        return result;
    }

    @Op
    @NotTransacted
    public static void setServerProperty(
        @NotNull @Arg("name") String name,
        @NotNull @Arg("value") String value,
        @Arg("applyImmediate") boolean applyImmediate,
        @Arg("saveToFile") boolean saveToFile)
    {
        // The file is written before the value is applied. A property that can't change online is
        // therefore still saved to the file when saveToFile is set, and the error comes only after
        // that.
        if (saveToFile) {
            RestoEnvironment env = RestoServiceLocator.get(RestoEnvironment.class);
            Properties p = new Properties();
            p.setProperty(name, value);
            try {
                env.saveProperties(p);
            } catch (Exception e) {
                throw DisplayableException.message(RestoServerErrors.FailedToSaveServerSettings)
                    .code(Err.RMS_36365_2)
                    .cause(e);
            }
        }

        if (applyImmediate) {
            RestoRuntimeManager runtime = RestoServiceLocator.get(RestoRuntimeManager.class);

            if (!runtime.canPropertyChangeOnline(name)) {
                throw DisplayableException.error(RestoServerErrors.FailedToApplyServerSettings, name);
            }

            runtime.setPropertyOnline(name, value);
        }
    }

    @Op
    @NotTransacted
    public static void setServerProperties(@NotNull @Arg("properties") Map<String, String> properties,
        @Arg("applyImmediate") boolean applyImmediate, @Arg("saveToFile") boolean saveToFile)
    {
        // All entries are saved to the file in one call. At runtime they are applied in the map's
        // order, and the first one that can't change online throws, leaving the entries before it
        // already applied.
        if (saveToFile) {
            RestoEnvironment env = RestoServiceLocator.get(RestoEnvironment.class);
            Properties p = new Properties();
            for (Map.Entry<String, String> property : properties.entrySet()) {
                p.setProperty(property.getKey(), property.getValue());
            }
            try {
                env.saveProperties(p);
            } catch (Exception e) {
                throw DisplayableException.message(RestoServerErrors.FailedToSaveServerSettings)
                    .code(Err.RMS_36365_2)
                    .cause(e);
            }
        }

        if (applyImmediate) {
            RestoRuntimeManager runtime = RestoServiceLocator.get(RestoRuntimeManager.class);
            for (Map.Entry<String, String> property : properties.entrySet()) {
                if (!runtime.canPropertyChangeOnline(property.getKey())) {
                    throw DisplayableException.error(RestoServerErrors.FailedToApplyServerSettings, property.getKey());
                }

                runtime.setPropertyOnline(property.getKey(), property.getValue());
            }
        }
    }

    @Op
    public static void setCostCorrectionSettings(
        @Arg("isDistributeCostCorrections") boolean isDistributeCostCorrection, @NotNull @Arg("costCorrectionCronExpression") String cronExpression)
    {
        // Allowed only on a server that isn't replicating. The singleton settings record is
        // changed in place and saved.
        if (!ServerInstance.getCurrent().isReplicatingRMS()) {
            CostCorrectionSettings costCorrectionSettings =
                RestoServiceLocator.get(EntityManager.class).getSingleton(CostCorrectionSettings.class);

            costCorrectionSettings.setDistributeCostCorrections(isDistributeCostCorrection);
            costCorrectionSettings.setCostCorrectionCron(cronExpression);
            costCorrectionSettings.mergeSaveOrUpdate();
        } else {
            throw DisplayableException.error(RestoServerErrors.CannotSetCostCorrectionSettingsOnReplicatingRms,
                BrandInfo.CHAIN_APP_WIN, BrandInfo.SERVER_INSTANCE);
        }
    }
}
