/*
 * Serves remote operations on the corporate hierarchy: corporations, legal persons and
 * departments. It generates free numeric codes, saves edited entities with validation and
 * lifecycle hooks, maps cooking place types to stores, lists stores per department and flattens
 * the server's own hierarchy for the front. saveCorporatedEntities is the central path. It first
 * validates every corporation's currency and tax settings, then saves or updates each entity in
 * list order and fires change events. After that it refreshes the money rounding strategy, updates
 * the passed stores, refreshes internal suppliers on a chain server and finally rewrites cooking
 * maps. All data is read from and written to the EntityManager obtained through
 * RestoServiceLocator; the class keeps no state of its own besides a logger.
 */
package resto.chain.corporation;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.localTax.LocalTaxSettings;
import resto.back.store.Store;
import resto.back.store.StoreInfo;
import resto.back.store.StoreService;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.config.CookingPlaceType;
import resto.config.CookingPlaceTypeSettings;
import resto.config.RestaurantSection;
import resto.config.scheduler.DepartmentPeriodCloseTask;
import resto.config.scheduler.ScheduleDao;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.edi.GlnHelper;
import resto.event.BackEvents;
import resto.front.currency.Currency;
import resto.front.currency.CurrencyServerConstants;
import resto.front.currency.CurrencyValidator;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Named;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "corporation")
public class CorporationService {
    private static final RestoLogger LOG  = RestoLogger.getLogger();
    
    @Op
    public static String getDepartmentUnCode(@Arg("clientCodes") final List<String> clientCodes) {
        // The free department code is the smallest positive integer used neither by the client's
        // codes nor by any non-deleted department entity's code.
        return getUnCode(DepartmentEntity.class, clientCodes, DepartmentEntity.FUNCTION_CODE);
    }
    
    private static <T extends PersistedEntity> String getUnCode(Class<T> entityClass, List<String> clientCodes, Function<? super T, String> codeFunction) {
        // Client codes and stored codes are merged into one set, so duplicates collapse and the
        // result clashes with neither source.
        Set<String> allCodes = Sets.newHashSet(clientCodes);
        Collection<T> entities = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(entityClass);
        allCodes.addAll(Collections2.transform(entities, codeFunction));
        return findUnCode(allCodes);
    }

    /**
     * Генерирует следующий незанятый код
     * @param clientCodes коды
     * @return следующий свободный код в коллекции
     */
    public static String findUnCode(Collection<String> clientCodes) {
        // Non-numeric codes become null and never match an int, so they are ignored. For
        // {"1","2","A","4"} the set is {1,2,null,4}, the loop stops at 3 and "3" is returned. An
        // empty collection yields "1". "007" counts as 7, and zero or negative codes never matter
        // because the search starts at 1.
        final Set<Integer> integerCodes = Sets.newHashSet(Iterables.transform(clientCodes, CorporationService::toIntegerCode));
        // The scan is linear from 1, so the result is never larger than the number of distinct
        // codes plus one.
        int code = 1;
        while(integerCodes.contains(code))
            code++;
        return String.valueOf(code);
    }
    
    /**
     * Returns null instead of throwing, so one non-numeric code does not abort the search in
     * findUnCode.
     */
    private static Integer toIntegerCode(String clientCode) {
        try {
            return Integer.valueOf(clientCode);
        } catch(NumberFormatException e) {
            return null;
        }
    }

    @Op
    @IgnoreUsageCheck("Used in replicationAttack.jsp")
    public static Map<String, Pair<Guid, Guid>> getDepartmentsAndStoresIds() {
        // Keys are the departments' departmentId codes and values pair the department's entity id
        // with its first non-deleted store id, or null when it has no store. A repeated code
        // overwrites the earlier entry.
        final Map<String, Pair<Guid, Guid>> result = new HashMap<String, Pair<Guid, Guid>>();
        for (Department department: RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Department.class)) {
            List<Store> stores = getStores(department);
            // Which store counts as first depends on the order in which the entity manager lists
            // stores.
            Guid storeGuid = stores.isEmpty() ? null : stores.get(0).getId();
            result.put(department.getDepartmentId(), new Pair(department.getId(), storeGuid));
        }
        return result;
    }

    @Op
    public static void saveCorporatedEntities(@Arg("entities") List<ByValue<CorporatedEntity>> entities, @Arg("stores") List<StoreInfo> stores, @Arg("cookingMap") Map<Guid, Map<CookingPlaceType, Guid>> cookingMap) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Departments saved in this call and stores passed in are collected so the chain-only pass
        // below can skip already updated stores and touch only stores of changed departments.
        final Collection<DepartmentEntity> modifiedDepartments = Sets.newHashSet();
        // Both validation passes below run over the whole list before the loop. An invalid
        // currency or tax setting in any corporation therefore aborts the call before any entity
        // is saved. Null entries are skipped here and in the loop.
        final Collection<Store> modifiedStores = Sets.newHashSet();
        
        // Проверка валиден ли переданный код валюты
        entities.stream()
                .filter(Objects::nonNull)
                .map(e -> e.value())
                .filter(e -> e instanceof Corporation)
                .map(e -> ((Corporation)e).getCurrency())
                .forEach(CurrencyValidator::validate);

        // Проверка налоговых настроек корпорации
        entities.stream()
                .filter(Objects::nonNull)
                .map(e -> e.value())
                .filter(e -> e instanceof Corporation)
                .map(e -> ((Corporation)e).getLocalTaxSettings())
                .forEach(LocalTaxSettings::validate);

        for(ByValue<CorporatedEntity> entityByValue : entities) {
            if(entityByValue == null) {
                continue;
            }
            final CorporatedEntity entity = entityByValue.value();
            // An empty GLN is turned into null before the format check, so an empty string is
            // treated like a missing GLN.
            filterStringValues(entity);
            // A GLN rejected by GlnHelper stops the whole call with a displayable error naming the
            // GLN and the entity.
            if(!GlnHelper.isGlnValid(entity.getGln())) {
                throw DisplayableException.error(RestoServerErrors.BadGlnFormat, entity.getGln(), entity.getName());
            }
            if(entity instanceof Corporation) {
                Corporation newCorporation = (Corporation) entity;
                // The stored corporation with the same id is the baseline for every comparison
                // below, including the replication restriction on currency and rounding fields.
                Corporation originalCorporation = entityManager.getStrict(Corporation.class, newCorporation.getId());
                
                Currency newCurrency = newCorporation.getCurrency();
                Currency oldCurrency = originalCorporation.getCurrency();
                
                // При репликации из сети настройки валюты и округления можно менять только в сети
                if(ServerInstance.getCurrent().isReplicatingRMS() && (!newCurrency.getIsoName().equals(oldCurrency.getIsoName())
                        || !newCurrency.getShortName().equals(oldCurrency.getShortName())
                        || !newCurrency.getShortNameForGui().equals(oldCurrency.getShortNameForGui())
                        || !newCurrency.getCode().equals(oldCurrency.getCode())
                        || newCorporation.getMoneyPrecision() != originalCorporation.getMoneyPrecision()
                        || newCorporation.isRoundCostForGuests() != originalCorporation.isRoundCostForGuests()
                        || newCorporation.isRoundPricePerUnitForGuests() != originalCorporation.isRoundPricePerUnitForGuests()))
                    throw DisplayableException.error(RestoServerErrors.Currency_must_be_edited_in_chain, BrandInfo.SERVER_INSTANCE, BrandInfo.CHAIN_APP_WIN);
                
                // Precision is accepted only from 0 to 4 inclusive: 2 passes, while -1 or 5 throw.
                // The bounds shown in the message come from CurrencyServerConstants.
                if(newCorporation.getMoneyPrecision() < 0 || newCorporation.getMoneyPrecision() > 4)
                    throw DisplayableException.error(RestoServerErrors.BadDisplayPrecisionValue, CurrencyServerConstants.MIN_DISPLAY_PRECISION.getPrecision(), CurrencyServerConstants.MAX_DISPLAY_PRECISION.getPrecision());
                
                // The event carries both the old and the new precision. It fires before the entity
                // is saved, while the stored corporation still holds the old value.
                if(originalCorporation.getMoneyPrecision() != newCorporation.getMoneyPrecision())
                    BackEvents.fireMoneyPrecisionChanged(newCorporation, originalCorporation.getMoneyPrecision(), newCorporation.getMoneyPrecision());

                // Проверяем, изменился ли срок хранения ПДн сотрудников
                int originalConsentPeriodDays = originalCorporation.getPersonalDataProcessingSettings().getConsentPeriodDays();
                int newConsentPeriodDays = newCorporation.getPersonalDataProcessingSettings().getConsentPeriodDays();
                // The consent-period event fires only on an actual change and, like the precision
                // event, before the corporation is written.
                if (originalConsentPeriodDays != newConsentPeriodDays) {
                    BackEvents.fireCorporationConsentPeriodEvent(newCorporation, originalConsentPeriodDays, newConsentPeriodDays);
                }
            }
            // No stored original means a new entity. It is saved, the incoming object itself
            // becomes the original and only onAfterSaved runs; update and delete hooks are
            // skipped.
            CorporatedEntity originalEntity = EntityUtil.getOriginalEntity(entityByValue);
            if(originalEntity == null) {
                EntityUtil.saveEntity(entityByValue);
                originalEntity = entity;
                originalEntity.onAfterSaved();
            } else {
                // Deletion is treated as a transition only. An entity already deleted and sent
                // again as deleted takes the update path.
                boolean deleted = entity.isDeleted() && !originalEntity.isDeleted();
                // For departments both period dates are compared against the stored original
                // before updateEntity runs. The events below fire after the update and rely on
                // these precomputed flags.
                boolean isPeriodCloseDateUpdated = false, isPeriodClosingDateUpdated = false, isDepartmentUpdated = originalEntity instanceof Department;
                Department department = isDepartmentUpdated ? (Department) originalEntity : null;
                if(isDepartmentUpdated) {
                    // A stored department may only be replaced by a Department; any other incoming
                    // type throws.
                    if(!(entity instanceof Department)) {
                        throw RestoException.format("Can not change type of entity from %s to %s: %s, %s", originalEntity.getClass().getSimpleName(), entity.getClass().getSimpleName(), originalEntity, entity);
                    }
                    Department newDepartment = (Department) entity;
                    isPeriodCloseDateUpdated = !DateUtils.areEqual(newDepartment.getPeriodCloseDate(), department.getPeriodCloseDate());
                    isPeriodClosingDateUpdated = !DateUtils.areEqual(newDepartment.getPeriodClosingDate(), department.getPeriodClosingDate());
                }
                // The before-hooks receive the incoming ByValue while the original still holds the
                // stored state.
                if(deleted) {
                    originalEntity.onBeforeDeleted(entityByValue);
                } else {
                    originalEntity.onBeforeUpdated(entityByValue);
                }
                EntityUtil.updateEntity(entityByValue);
                // The deleted flag is set on the original from the incoming entity after the
                // update, which also covers restoring a deleted entity.
                originalEntity.setDeleted(entity.isDeleted());
                if(deleted) {
                    originalEntity.onAfterDeleted();
                } else {
                    originalEntity.onAfterUpdated();
                    // Department events fire only for non-deleted updates: first the general
                    // update, then each period-date event whose date changed. A deleted department
                    // gets none of them.
                    if(isDepartmentUpdated) {
                        BackEvents.fireDepartmentUpdated(department);
                        if(isPeriodCloseDateUpdated) {
                            BackEvents.firePeriodCloseDateUpdated(department);
                        }
                        if(isPeriodClosingDateUpdated) {
                            BackEvents.firePeriodClosingDateUpdated(department);
                        }
                    }
                }
            }
            // New, updated and just deleted department entities are all recorded.
            if(originalEntity instanceof DepartmentEntity) {
                modifiedDepartments.add((DepartmentEntity) originalEntity);
            }
        }

        // обновляем стратегию округления денежных значений по настройкам валюты
        DecimalUtils.getDynamicMathMoneyStrategy().refreshStrategy();
        // Stores are updated only after every corporated entity is processed and the rounding
        // strategy is refreshed. Each store is then looked up again by id and recorded.
        for(StoreInfo storeInfo : stores) {
            StoreService.updateStore(storeInfo);
            modifiedStores.add(entityManager.get(Store.class, storeInfo.getStore().value().getId()));
        }

        // Only on a chain server are stores with a representative supplier refreshed, and only if
        // they belong to a recorded department and were not passed in. For example, if department
        // D is saved with store S1 passed in and S2 not, only S2 is refreshed here. The scan uses
        // getAll rather than the not-deleted listing.
        if(ServerInstance.isChain()) {
            final Iterable<Store> storesToUpdate = Iterables.filter(entityManager.getAll(Store.class), store -> store.getRepresentativeSupplier() != null
                    && !modifiedStores.contains(store)
                    && modifiedDepartments.contains(store.getDepartment()));
            for(Store store : storesToUpdate) {
                StoreService.updateInternalSupplierForStore(store);
            }
        }
        // A null map skips the step; an empty map, as updateRMSCorporatedHierarchy passes, changes
        // nothing.
        if (cookingMap != null) {
            saveCookingMap(cookingMap);
        }
    }

    /**
     * Rebuilds the section cooking map for each department id in the map. Each cooking place type
     * is pointed at a restaurant section whose default store is the given store.
     */
    private static void saveCookingMap(Map<Guid, Map<CookingPlaceType, Guid>> cookingMap) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The list of non-deleted sections is taken once. Sections created in the loop are added
        // to it, so two types pointing to a store without a section share one new section.
        List<RestaurantSection> restaurantSections = new ArrayList<>(entityManager.getAllNotDeletedCopy(RestaurantSection.class));
        for (Map.Entry<Guid, Map<CookingPlaceType, Guid>> entry : cookingMap.entrySet()) {
            final Department department = entityManager.getStrict(Department.class, entry.getKey());
            Map<CookingPlaceType, Guid> cookingPlaceTypeToStore = entry.getValue();
            // An existing section's map is cleared first, so types missing from the incoming inner
            // map lose their setting.
            if (department.getSection() != null) {
                entityManager.updating(department.getSection());
                department.getSection().getCookingPlaceMap().clear();
            }

            for (Map.Entry<CookingPlaceType, Guid> cookingPlaceTypeMapEntry : cookingPlaceTypeToStore.entrySet()) {
                final Guid cookingPlaceTypeId = cookingPlaceTypeMapEntry.getKey().getId();
                // The type is reloaded by id, so the stored instance, not the client copy, becomes
                // the map key.
                final CookingPlaceType cookingPlaceType = entityManager.getStrict(CookingPlaceType.class, cookingPlaceTypeId);
                
                final Guid storeId = cookingPlaceTypeMapEntry.getValue();
                final Store store = entityManager.getStrict(Store.class, storeId);

                // A store from another department stops the whole operation with an error naming
                // both.
                if (!store.getDepartment().equals(department)) {
                    throw RestoException.format("Store '%s' does not belong to department '%s'", store.getName(), department.getName());
                }

                RestaurantSection restaurantSectionWithOurDefaultStore = null;
                // The first section found whose default store is this store is reused.
                for (RestaurantSection section : restaurantSections) {
                    if (store.equals(section.getDefaultStore())) {
                        restaurantSectionWithOurDefaultStore = section;
                        break;
                    }
                }
                if (restaurantSectionWithOurDefaultStore == null) {
                    // Otherwise a new section named after the store is created with the store as
                    // default, saved and added to the list for reuse.
                    restaurantSectionWithOurDefaultStore = new RestaurantSection(Guid.next(), store.getName(), null);
                    restaurantSectionWithOurDefaultStore.updating();
                    restaurantSectionWithOurDefaultStore.setDefaultStore(store);
                    entityManager.update(restaurantSectionWithOurDefaultStore);
                    restaurantSections.add(restaurantSectionWithOurDefaultStore);
                }
                // A department without a section gets one named after the department. It is
                // created only when at least one type is assigned, so an empty inner map leaves
                // such a department without a section.
                if (department.getSection() == null) {
                    department.setSection(new RestaurantSection(Guid.next(), department.getName(), null));
                    department.getSection().updating();
                }
                department.getSection().getCookingPlaceMap().put(cookingPlaceType, new CookingPlaceTypeSettings(restaurantSectionWithOurDefaultStore));
            }
            // The department's section is written back once, after all its types are placed.
            if (department.getSection() != null) {
                entityManager.update(department.getSection());
            }
        }
    }

    @Op
    public static void saveCookingPlaceTypes(@Arg("types") List<ByValue<CookingPlaceType>> types) {
        // The list is the complete new set of types. Each one is saved or updated and undeleted,
        // then every stored non-deleted type absent from it is marked deleted. With stored {A,B,C}
        // and passed {A,D}, A is updated, D is created, and B and C are deleted.
        final Set<CookingPlaceType> savedEntities = Sets.newHashSetWithExpectedSize(types.size());
        for(ByValue<CookingPlaceType> typeByValue : types) {
            final CookingPlaceType savedType = EntityUtil.saveOrUpdateEntity(typeByValue);
            // Clearing the flag restores a type that was deleted earlier and is now sent again.
            savedType.setDeleted(false);
            savedEntities.add(savedType);
        }

        // The listing runs after the saves, so new types appear in it but stay, because they are
        // in savedEntities.
        final List<CookingPlaceType> allTypes = Lists.newArrayList(RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(CookingPlaceType.class));
        for(CookingPlaceType oldEntity : allTypes) {
            if(!savedEntities.contains(oldEntity)) {
                oldEntity.markDeleted();
            }
        }
    }

    @Op
    public static List<Store> getStores(@Arg("department") final DepartmentEntity department) {
        // Covers a single department and its non-deleted stores only.
        return getStores(Collections.singleton(department), false);
    }

    @NotNull
    public static List<Store> getStores(@Nullable Set<DepartmentEntity> departments, boolean includeDeleted) {
        final List<Store> stores = includeDeleted ? RestoServiceLocator.get(EntityManager.class).getAllCopy(Store.class)
                : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Store.class);
        if(departments == null) {
            return stores;
        }
        List<Store> result = new ArrayList<>();
        for(Store store : stores) {
            final CorporatedEntity entity = store.getCorporatedParent();
            if(entity != null) {
                if(departments.contains(entity.getDepartment())) {
                    result.add(store);
                }
            }
        }
        return result;
    }

    @Op
    @Nullable
    public static DepartmentEntity getDepartmentById(@Arg("departmentId") String departmentId) throws DisplayableException {
        // Matches non-deleted departments by their departmentId code, not by entity id.
        // Objects.equals lets a null argument match departments whose code is null.
        List<DepartmentEntity> matchedDepartments = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class)
                .stream().filter(d -> Objects.equals(d.getDepartmentId(), departmentId)).collect(Collectors.toList());

        // No match returns null and one match returns that department. Several matches throw an
        // error listing all their names, so duplicated codes surface instead of picking one.
        switch (matchedDepartments.size()) {
            case 0:
                return null;
            case 1:
                return matchedDepartments.iterator().next();
            default:
                throw DisplayableException.error(RestoServerErrors.Replication_department_id_is_not_unique, departmentId,
                        matchedDepartments.stream().map(Named::getName).collect(Collectors.joining(", ")));
        }
    }

    @Op
    public static void updateRMSCorporatedHierarchy(@Arg("corporation") ByValue<Corporation> corporation, @Arg("jurPerson") ByValue<JurPerson> jurPerson, @Arg("department") ByValue<DepartmentEntity> department) {
        // Each of the three entities must carry the id of the matching member of the server's own
        // hierarchy, otherwise an illegal argument is thrown before anything is saved. The save
        // then goes through saveCorporatedEntities with no stores and an empty cooking map, so all
        // its checks, hooks and events apply.
        final CorporatedHierarchy corporatedHierarchy = getRMSCorporatedHierarchy();
        if(!corporatedHierarchy.getCorporation().getId().equals(corporation.value().getId()))
            throw Exceptions.illegalArgument();
        if(!corporatedHierarchy.getJurPerson().getId().equals(jurPerson.value().getId()))
            throw Exceptions.illegalArgument();
        if(!corporatedHierarchy.getDepartment().getId().equals(department.value().getId()))
            throw Exceptions.illegalArgument();
        saveCorporatedEntities(Lists.newArrayList(new ByValue[]{corporation, jurPerson, department}), Collections.<StoreInfo>emptyList(), Collections.<Guid, Map<CookingPlaceType, Guid>>emptyMap());
    }

    @Op
    public static void setUnloadNow(@Arg("departments") Collection<Department> departments, @Arg("unloadNow") boolean unloadNow) {
        // Only the flag on the passed department objects is set; nothing here saves them.
        for(Department department : departments) {
            department.setUnloadNow(unloadNow);
        }
    }

    @Op
    public static DepartmentCategory createDepartmentCategory(@Arg("departmentCategory") final ByValue<DepartmentCategory> departmentCategory) {
        return EntityUtil.<DepartmentCategory>saveEntity(departmentCategory);
    }

    @Op
    public static DepartmentCategory updateDepartmentCategory(@Arg("departmentCategory") final ByValue<DepartmentCategory> departmentCategory) {
        return EntityUtil.<DepartmentCategory>updateEntity(departmentCategory);
    }

    @Op
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    @NotNull
    public static CorporatedHierarchy getRMSCorporatedHierarchy() {
        // Throws in a chain edition. Otherwise the hierarchy is built from the replication DAO's
        // department.
        if(EditionManager.INSTANCE.current().isChain())
            throw RestoException.format("getRMSCorporatedHierarchy() not used in chain ");
        final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        return CorporatedHierarchy.newInstanceFor(dao.getRmsDepartment());
    }

    /**
     * Copies the hierarchy into a flat FrontCorporatedProperties object. Each level is copied only
     * when present. Unlike getRMSCorporatedHierarchy, this method does no edition check.
     */
    public static FrontCorporatedProperties getRMSCorporatedHierarchyAttributesForFront() {
        final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        final CorporatedHierarchy corporatedHierarchy = CorporatedHierarchy.newInstanceFor(dao.getRmsDepartment());
        final FrontCorporatedProperties result = new FrontCorporatedProperties();
        final Corporation corporation = corporatedHierarchy.getCorporation();
        if(corporation != null) {
            result.setCorporationId(corporation.getId());
            result.setCorporationName(corporation.getName());
            result.setCurrency(corporation.getCurrency());
            result.setMoneyPrecision(corporation.getMoneyPrecision());
            result.setRoundCostForGuests(corporation.isRoundCostForGuests());
            result.setRoundPricePerUnitForGuests(corporation.isRoundPricePerUnitForGuests());

            // Both settings objects are deep-cloned, so the result does not share these mutable
            // objects with the corporation entity.
            result.setPersonalDataProcessingSettings(EntityUtil.deepClone(corporation.getPersonalDataProcessingSettings()));
            result.setAddressShowTypeSettings(EntityUtil.deepClone(corporation.getAddressShowTypeSettings()));
        }
        final JurPerson jurPerson = corporatedHierarchy.getJurPerson();
        if(jurPerson != null) {
            result.setJurPersonName(jurPerson.getName());
            result.setJurPersonAddress(jurPerson.getAddress());
            result.setJurPersonDetailedAddress(jurPerson.getDetailedAddress());
            result.setJurPersonInn(jurPerson.getInn());
            result.setJurPersonAccountingReasonCode(jurPerson.getAccountingReasonCode());
            result.setJurPersonBusinessClassificationCode(jurPerson.getBusinessClassificationCode());
            result.setJurPersonEconomicActivityClassificationCode(jurPerson.getEconomicActivityClassificationCode());
            result.setJurPersonBank(jurPerson.getBank());
            result.setJurPersonSettlementAccount(jurPerson.getSettlementAccount());
            result.setJurPersonBik(jurPerson.getBik());
            result.setJurPersonCorrespondentAccount(jurPerson.getCorrespondentAccount());
            result.setJurPersonPhone(jurPerson.getPhone());
            result.setJurPersonIban(jurPerson.getIban());
            result.setJurPersonSwiftBic(jurPerson.getSwiftBic());
            result.setJurPersonRegistrationNumber(jurPerson.getRegistrationNumber());
            result.setJurPersonRegistrationDate(jurPerson.getRegistrationDate());
            Map<OfficialEmployeeRole, OfficialEmployee> officialEmployeeMap = jurPerson.getOfficialEmployees();
            // A role missing from the map yields an empty string rather than null; the same holds
            // for the accountant and technologist.
            result.setJurPersonLeader(officialEmployeeMap.containsKey(OfficialEmployeeRole.LEADER) ? officialEmployeeMap.get(OfficialEmployeeRole.LEADER).getName() : "");
            result.setJurPersonAccountant(officialEmployeeMap.containsKey(OfficialEmployeeRole.ACCOUNTANT) ? officialEmployeeMap.get(OfficialEmployeeRole.ACCOUNTANT).getName() : "");
            result.setJurPersonTechnologist(officialEmployeeMap.containsKey(OfficialEmployeeRole.TECHNOLOGIST) ? officialEmployeeMap.get(OfficialEmployeeRole.TECHNOLOGIST).getName() : "");
        }
        final DepartmentEntity department = corporatedHierarchy.getDepartment();
        if(department != null) {
            result.setDepartmentName(department.getName());
            result.setDepartmentAddress(department.getAddress());
            result.setDepartmentId(department.getId());
            result.setDepartmentCode(department.getDepartmentId());
            // The VAT accumulator is passed by id, null when the department has none.
            result.setDepartmentVatAccumulator(department.getVatAccumulator() != null ? department.getVatAccumulator().getId() : null);
        }
        final Map<Integer, String> courseCustomNames = corporatedHierarchy.getCorporation().getCourseCustomNames();
        result.setCourseCustomNames(courseCustomNames);
        return result;
    }
    
    public static Corporation getCorporation(){
        // Corporation is held as a singleton entity, so there is exactly one to return.
        return RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);
    }
    public static String getCurrencyShortName(){
        Currency currency = getCorporation().getCurrency();
        // Returns the GUI form of the corporation currency's short name.
        return currency.getShortNameForGui();
    }
    
    /** Возвращает наибольшую из дат: даты начала периода клиента и даты закрытия периода подразделения
     */
    public static Date getPeriodStartDate(@Nullable final DepartmentEntity department){
        // nullsFirst makes null the smallest value, so when one date is null the other is
        // returned, and both null give null.
        return Ordering.natural().nullsFirst().max(
                RestoServiceLocator.get(EntityManager.class).getClientPeriodStartDate(),
                department == null ? null : department.getPeriodCloseDate() );
    }

    @Op
    public static Collection<DepartmentPeriodCloseTask> getScheduledPeriodChanges() {
        // Returns every scheduled period-close task from the schedule DAO.
        return RestoServiceLocator.get(ScheduleDao.class).getAll(DepartmentPeriodCloseTask.class);
    }

    @Op
    public static void removeSchedules(@Arg("tasks") Collection<Guid> taskIds) {
        for (Guid taskId : taskIds) {
            // Each task is deleted by id, one call per id.
            RestoServiceLocator.get(EntityManager.class).delete(DepartmentPeriodCloseTask.class, taskId, false);
        }
    }

    @Op
    public static void schedulePeriodChanges(@Arg("tasks") Collection<DepartmentPeriodCloseTask> tasks) {
        for (DepartmentPeriodCloseTask task : tasks) {
            // Each task is written through its own merge, save or update.
            task.mergeSaveOrUpdate();
        }
    }

    /**
     * StringUtils.isEmpty treats both null and "" as empty, so stored entities keep null rather
     * than an empty GLN.
     */
    private static void filterStringValues(@NotNull final CorporatedEntity entity) {
        if(StringUtils.isEmpty(entity.getGln())) {
            entity.setGln(null);
        }
    }
}
