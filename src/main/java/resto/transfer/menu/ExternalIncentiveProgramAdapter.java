/*
 * Converts incentive programs between persisted IncentiveProgram entities and the
 * ExternalIncentiveProgram transfer form. On import, toInternal finds or creates the target
 * through getOrCreateIncentiveProgram, writes only the fields that differ, and reports the
 * collected changed flag to the resolving strategy. On export, toExternal copies plain values and
 * turns each referenced entity into an external key through the ExportContext. Product-search
 * items and quantity-compensation keys are resolved by the program's search type in
 * findProductEntry, and findProduct creates a deleted placeholder when a product key is unknown.
 */
package resto.transfer.menu;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.Role;
import resto.front.User;
import resto.front.payment.PaymentType;
import resto.incentive.AmountPercent;
import resto.incentive.CalculationType;
import resto.incentive.CompensationType;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.incentive.SearchInfo;
import resto.incentive.SearchType;
import resto.replication.ServerInstance;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.transfer.mappings.EntityMappingElementIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Converts incentive programs between the internal representation and the external one, and vice versa.
 */
public class ExternalIncentiveProgramAdapter {

    /**
     * Each branch below compares one external field with the current value and assigns it only
     * when it differs, so changed ends up true only if some field really moved. A freshly created
     * program starts from the defaults in getOrCreateIncentiveProgram, so every external value
     * that differs from those defaults counts as a change.
     */
    @NotNull
    public static IncentiveProgram toInternal(@NotNull ExternalIncentiveProgram external, @NotNull ImportResolvingStrategy resolvingStrategy) {
        boolean changed = false;
        IncentiveProgram program = getOrCreateIncentiveProgram(external.getId(), resolvingStrategy);
        // A deleted record returns after setting only the flag: no other field is read, and
        // onInitialized is not called for it.
        if (external.isDeleted()) {
            program.setDeleted(external.isDeleted());
            return program;
        }

        // A null or blank name or comment never clears the stored text; only non-blank text that
        // differs replaces it.
        if (StringUtils.hasText(external.getName()) && !Objects.equal(program.getName(), external.getName())) {
            changed = true;
            program.setNameLocal(external.getName());
        }
        if (StringUtils.hasText(external.getComment()) && !Objects.equal(program.getComment(), external.getComment())) {
            changed = true;
            program.setComment(external.getComment());
        }
        // Deleted records have already returned, so here the external flag is false and this
        // branch can only undelete a program.
        if (program.isDeleted() != external.isDeleted()) {
            changed = true;
            program.setDeleted(external.isDeleted());
        }
        if (program.isActive() != external.isActive()) {
            changed = true;
            program.setActive(external.isActive());
        }
        if (program.isInformational() != external.isInformational()) {
            changed = true;
            program.setInformational(external.isInformational());
        }

        // The two bounds differ on null: a null start date keeps the stored one, while a null end
        // date is copied and clears the stored end date.
        Date newDate = external.getAvailableFrom();
        if (newDate != null && !Objects.equal(program.getAvailableFrom(), newDate)) {
            changed = true;
            program.setAvailableFrom(newDate);
        }
        newDate = external.getAvailableTo();
        if (!Objects.equal(program.getAvailableTo(), newDate)) {
            changed = true;
            program.setAvailableTo(newDate);
        }

        // A null role list assigns null without setting changed; a list, even an empty one, is
        // resolved id by id and compared as a set, so order and duplicates do not matter.
        if (external.getSelectedRoles() == null ) {
            program.setSelectedRoles(null);
        } else {
            Set<Role> newSelectedRoles = Sets.newHashSet();
            for (String id : external.getSelectedRoles()) {
                newSelectedRoles.add(resolvingStrategy.getEntity(Role.class, id));
            }
            if (!MappingConst.setEquals(newSelectedRoles, program.getSelectedRoles())) {
                changed = true;
                program.setSelectedRoles(newSelectedRoles);
            }
        }

        if (external.getEmployees() == null) {
            program.setEmployees(null);
        } else {
            Set<User> newEmployees = Sets.newHashSet();
            for (String id : external.getEmployees()) {
                newEmployees.add(resolvingStrategy.getEntity(User.class, id));
            }
            if (!MappingConst.setEquals(newEmployees, program.getEmployees())) {
                changed = true;
                program.setEmployees(newEmployees);
            }
        }

        // The incentive type is compared with Objects.equal, so a null external type replaces a
        // non-null stored one.
        if (!Objects.equal(program.getIncentiveType(), external.getIncentiveType())) {
            changed = true;
            program.setIncentiveType(external.getIncentiveType());
        }

        // This branch runs only for a non-null list, so an empty list gives an empty set rather
        // than null.
        if (external.getCookingPlaceIds() == null) {
            program.setCookingPlaces(null);
        } else {
            Set<CookingPlaceType> newCookingPlaces = Sets.newHashSet();
            if (!CollectionUtils.isEmpty(external.getCookingPlaceIds())) {
                for (String id : external.getCookingPlaceIds()) {
                    newCookingPlaces.add(resolvingStrategy.getEntity(CookingPlaceType.class, id));
                }
            }
            if (!MappingConst.setEquals(newCookingPlaces, program.getCookingPlaces())) {
                changed = true;
                program.setCookingPlaces(newCookingPlaces);
            }
        }

        if (external.getRestaurantSections() == null) {
            program.setRestaurantSections(null);
        } else {
            Set<RestaurantSection> newRestaurantSections = Sets.newHashSet();
            if (!CollectionUtils.isEmpty(external.getRestaurantSections())) {
                for (String id : external.getRestaurantSections()) {
                    newRestaurantSections.add(resolvingStrategy.getEntity(RestaurantSection.class, id));
                }
            }
            if (!MappingConst.setEquals(newRestaurantSections, program.getRestaurantSections())) {
                changed = true;
                program.setRestaurantSections(newRestaurantSections);
            }
        }

        // The enum fields below are compared by identity and copied as they are, null included.
        if (program.getCalculationType() != external.getCalculationType()) {
            changed = true;
            program.setCalculationType(external.getCalculationType());
        }

        if (program.getCompensationType() != external.getCompensationType()) {
            changed = true;
            program.setCompensationType(external.getCompensationType());
        }

        // The fixed value is compared through DecimalUtils.areEqual rather than equals.
        if (!DecimalUtils.areEqual(program.getFixedCompensationValue(), external.getFixedCompensationValue())) {
            changed = true;
            program.setFixedCompensationValue(external.getFixedCompensationValue());
        }

        if (program.getRevenueCalculationType() != external.getRevenueCalculationType()) {
            changed = true;
            program.setRevenueCalculationType(external.getRevenueCalculationType());
        }

        if (program.getRevenueKpiType() != external.getRevenueKPIType()) {
            changed = true;
            program.setRevenueKpiType(external.getRevenueKPIType());
        }

        if (program.getDistributionType() != external.getDistributionType()) {
            changed = true;
            program.setDistributionType(external.getDistributionType());
        }

        // A null Boolean means "not sent" and leaves the stored pay-once flag as it is.
        if (external.getRevenuePayOnce() != null && !Objects.equal(program.isRevenuePayOnce(), external.getRevenuePayOnce())) {
            changed = true;
            program.setRevenuePayOnce(external.getRevenuePayOnce());
        }

        // Both revenue dates are cut to the start of their day before comparing, so an external
        // 14:30 on a day equals a stored midnight of that day and does not mark a change; null
        // clears the date.
        newDate = external.getRevenueStartDate() != null ? DateUtils.toStartOfTheDay(external.getRevenueStartDate()) : null;
        if (!Objects.equal(program.getRevenueStartDate(), newDate)) {
            changed = true;
            program.setRevenueStartDate(newDate);
        }
        newDate = external.getRevenueEndDate() != null ? DateUtils.toStartOfTheDay(external.getRevenueEndDate()) : null;
        if (!Objects.equal(program.getRevenueEndDate(), newDate)) {
            changed = true;
            program.setRevenueEndDate(newDate);
        }

        // Level maps and names are replaced only when present and different under
        // MappingConst.mapEquals; a null map keeps the stored one.
        if (external.getRevenueCompensationMap() != null && !MappingConst.mapEquals(external.getRevenueCompensationMap(), program.getRevenueCompensationMap())) {
            changed = true;
            program.setRevenueCompensationMap(external.getRevenueCompensationMap());
        }
        if (external.getRevenueNames() != null && !MappingConst.mapEquals(external.getRevenueNames(), program.getRevenueLevelNames())) {
            changed = true;
            program.setRevenueLevelNames(external.getRevenueNames());
        }
        // A primitive flag, so it is always compared and copied.
        if (external.isRevenueAmountTypeFrom() != program.isRevenueAmountTypeFrom()) {
            changed = true;
            program.setRevenueAmountTypeFrom(external.isRevenueAmountTypeFrom());
        }

        if (external.getQuantityPayOnce() != null && !Objects.equal(program.isQuantityPayOnce(), external.getQuantityPayOnce())) {
            changed = true;
            program.setQuantityPayOnce(external.getQuantityPayOnce());
        }

        // Keys are resolved with the external search type, which is the type this method later
        // stores, so keys and search items are of the same kind. A null external map yields an
        // empty map, which clears any stored entries.
        Map<Object, AmountPercent> newQuantityCompensationMap = Maps.newHashMap();
        if (external.getQuantityCompensationMap() != null) {
            for (Map.Entry<String, AmountPercent> entry : external.getQuantityCompensationMap().entrySet()) {
                Object productEntry = findProductEntry(entry.getKey(), external.getSearchInfo(), resolvingStrategy);
                newQuantityCompensationMap.put(productEntry, entry.getValue());
            }
        }
        Map<Object, AmountPercent> curQuantityCompensationMap = program.getQuantityCompensationMap();
        // Same size: every new key must exist in the current map with equal amount and value, else
        // the whole map is replaced. Example: current {A: 5, 10%} and new {B: 5, 10%} have one
        // entry each, B is not found, so the map is replaced. Different sizes always replace.
        if (newQuantityCompensationMap.size() == curQuantityCompensationMap.size()) {
            for (Map.Entry<Object, AmountPercent> entry : newQuantityCompensationMap.entrySet()) {
                AmountPercent curValue = curQuantityCompensationMap.get(entry.getKey());
                if (curValue == null || !DecimalUtils.areEqual(curValue.getAmount(), entry.getValue().getAmount())
                        || !DecimalUtils.areEqual(curValue.getValue(), entry.getValue().getValue())) {
                    changed = true;
                    program.setQuantityCompensationMap(newQuantityCompensationMap);
                    break;
                }
            }
        } else {
            changed = true;
            program.setQuantityCompensationMap(newQuantityCompensationMap);
        }

        // Department ids resolve through Department.class into a DepartmentEntity set.
        Set<DepartmentEntity> newDepartments = Sets.newHashSet();
        if (external.getDepartments() != null) {
            for (String id : external.getDepartments()) {
                newDepartments.add(resolvingStrategy.getEntity(Department.class, id));
            }
        }
        // Outside a chain edition an empty department list falls back to the server instance's RMS
        // department, so the program keeps at least one department there.
        if (newDepartments.isEmpty() && !EditionManager.INSTANCE.current().isChain()) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            newDepartments.add(em.getSingleton(ServerInstance.class).getRmsDepartment());
        }
        if (!MappingConst.setEquals(newDepartments, program.getDepartments())) {
            changed = true;
            program.setDepartments(newDepartments);
        }

        // program.getSearchInfo() is dereferenced directly; programs created by
        // getOrCreateIncentiveProgram always get a SearchInfo.
        if (!Objects.equal(program.getSearchInfo().getSearchType(), external.getSearchInfo())) {
            changed = true;
            program.getSearchInfo().setSearchType(external.getSearchInfo());
        }
        // Search items are resolved by the external search type, the same way as the quantity-map
        // keys.
        Set<Object> newSearchInfoItems = Sets.newHashSet();
        if (external.getSearchInfoItems() != null) {
            for (String key : external.getSearchInfoItems()) {
                Object productEntry = findProductEntry(key, external.getSearchInfo(), resolvingStrategy);
                newSearchInfoItems.add(productEntry);
            }
        }
        if (!MappingConst.setEquals(newSearchInfoItems, program.getSearchInfo().getElements())) {
            changed = true;
            program.getSearchInfo().setElements(newSearchInfoItems);
        }

        // Unlike the other sets, this one stays null when the external list is null, and that null
        // is passed to setPaymentTypes when it differs from the stored set.
        Set<PaymentType> newPaymentTypes = null;
        if (external.getPaymentTypes() != null) {
            newPaymentTypes = new HashSet<>();
            for (String id : external.getPaymentTypes()) {
                newPaymentTypes.add(resolvingStrategy.getEntity(PaymentType.class, id));
            }
        }
        if (!MappingConst.setEquals(newPaymentTypes, program.getPaymentTypes())) {
            changed = true;
            program.setPaymentTypes(newPaymentTypes);
        }

        // A referenced main program is fetched, or created with defaults, through the same cached
        // lookup as the program itself.
        IncentiveProgram newMainProgram = external.getMainProgram() != null ? getOrCreateIncentiveProgram(external.getMainProgram(), resolvingStrategy) : null;
        if (!Objects.equal(newMainProgram, program.getMainProgram())) {
            changed = true;
            program.setMainProgram(newMainProgram);
        }

        // Import ends by handing the program and the collected flag to the strategy; the deleted
        // early return skips this step.
        resolvingStrategy.onInitialized(program, changed);
        return program;
    }

    /**
     * Plain values are copied as they are; referenced entities become external keys, and a failed
     * lookup follows the given ExportNotFoundBehavior.
     */
    @NotNull
    public static ExternalIncentiveProgram toExternal(@NotNull IncentiveProgram program, @NotNull ExportContext mapping) {
        ExternalIncentiveProgram external = new ExternalIncentiveProgram();
        // The program's own key uses THROW_EXCEPTION, so a program with no external key stops the
        // export, while referenced entities below fall back to a default or null.
        external.setId(mapping.getExternalKey(program, ExportNotFoundBehavior.THROW_EXCEPTION));

        external.setDeleted(program.isDeleted());

        external.setName(program.getName());
        external.setComment(program.getComment());
        external.setActive(program.isActive());
        external.setInformational(program.isInformational());
        external.setAvailableFrom(program.getAvailableFrom());
        external.setAvailableTo(program.getAvailableTo());

        List<String> users = Lists.newArrayList();
        for (User user : program.getEmployees()) {
            users.add(mapping.getExternalKey(user, ExportNotFoundBehavior.RETURN_DEFAULT));
        }
        external.setEmployees(users);

        external.setIncentiveType(program.getIncentiveType());

        // Cooking places and sections use RETURN_NULL, so an unmapped entity adds a null entry to
        // the list.
        List<String> cookingPlaces = Lists.newArrayList();
        for (CookingPlaceType cookingPlace : program.getCookingPlaces()) {
            cookingPlaces.add(mapping.getExternalKey(cookingPlace, ExportNotFoundBehavior.RETURN_NULL));
        }
        external.setCookingPlaceIds(cookingPlaces);

        List<String> restaurantSections = Lists.newArrayList();
        for (RestaurantSection restaurantSection : program.getRestaurantSections()) {
            restaurantSections.add(mapping.getExternalKey(restaurantSection, ExportNotFoundBehavior.RETURN_NULL));
        }
        external.setRestaurantSections(restaurantSections);

        external.setCalculationType(program.getCalculationType());
        external.setCompensationType(program.getCompensationType());
        external.setFixedCompensationValue(program.getFixedCompensationValue());

        external.setRevenueCalculationType(program.getRevenueCalculationType());
        external.setRevenueKPIType(program.getRevenueKpiType());
        external.setDistributionType(program.getDistributionType());

        external.setRevenuePayOnce(program.isRevenuePayOnce());
        external.setRevenueStartDate(program.getRevenueStartDate());
        external.setRevenueEndDate(program.getRevenueEndDate());
        external.setRevenueCompensationMap(program.getRevenueCompensationMap());
        external.setRevenueNames(program.getRevenueLevelNames());
        external.setRevenueAmountTypeFrom(program.isRevenueAmountTypeFrom());

        external.setQuantityPayOnce(program.isQuantityPayOnce());
        Map<String, AmountPercent> quantityCompensationMap = Maps.newHashMap();
        // Keys are cast to PersistedEntity; on import they come from findProductEntry as
        // categories, groups or products.
        for (Map.Entry<?, AmountPercent> quantity : program.getQuantityCompensationMap().entrySet()) {
            quantityCompensationMap.put(mapping.getExternalKey((PersistedEntity)quantity.getKey(), ExportNotFoundBehavior.RETURN_DEFAULT), quantity.getValue());
        }
        external.setQuantityCompensationMap(quantityCompensationMap);

        List<String> departments = Lists.newArrayList();
        for (DepartmentEntity department : program.getDepartments()) {
            departments.add(mapping.getExternalKey(department, ExportNotFoundBehavior.RETURN_DEFAULT));
        }
        external.setDepartments(departments);

        List<String> roles = Lists.newArrayList();
        for (Role role : program.getSelectedRoles()) {
            roles.add(mapping.getExternalKey(role, ExportNotFoundBehavior.RETURN_DEFAULT));
        }
        external.setSelectedRoles(roles);

        // Only the search type is written here; its elements follow as a list of keys.
        external.setSearchInfo(program.getSearchInfo().getSearchType());

        List<String> items = Lists.newArrayList();
        for (Object item : program.getSearchInfo().getElements()) {
            items.add(mapping.getExternalKey((PersistedEntity)item, ExportNotFoundBehavior.RETURN_DEFAULT));
        }
        external.setSearchInfoItems(items);

        // Payment types are exported only while filtering by them is on; otherwise setPaymentTypes
        // is not called at all.
        if (program.isFilteringByPaymentTypes()) {
            List<String> payments = Lists.newArrayList();
            for (PaymentType paymentType : java.util.Objects.requireNonNull(program.getPaymentTypes())) {
                payments.add(mapping.getExternalKey(paymentType, ExportNotFoundBehavior.RETURN_DEFAULT));
            }
            external.setPaymentTypes(payments);
        }

        // Written as a key only when a main program is set, else null, which toInternal reads back
        // as no main program.
        external.setMainProgram(program.getMainProgram()!=null? mapping.getExternalKey(program.getMainProgram(), ExportNotFoundBehavior.RETURN_DEFAULT) : null);
        return external;
    }

    /**
     * The search type decides which entity class a key names: categories and groups go through
     * getEntity, products through findProduct, and any other type throws RestoException.
     */
    @NotNull
    private static Object findProductEntry(@NotNull String key, @NotNull SearchType searchType, @NotNull ImportResolvingStrategy resolvingStrategy) {
        Object o;
        switch (searchType) {
            case CATEGORY:
                o = resolvingStrategy.getEntity(ProductCategory.class, key);
                break;
            case GROUP:
                o = resolvingStrategy.getEntity(ProductGroup.class, key);
                break;
            case PRODUCT:
                o = findProduct(key, resolvingStrategy);
                break;
            default:
                throw RestoException.format("not implemented: searchType=%s", searchType);
        }
        return o;
    }

    /**
     * Unlike the other lookups, this one tolerates an unknown key: tryGetEntity returns null and a
     * placeholder is made instead of failing the import.
     */
    @NotNull
    private static Product findProduct(@NotNull String key, @NotNull ImportResolvingStrategy resolvingStrategy) {
        Product product = resolvingStrategy.tryGetEntity(Product.class, key);
        if (product == null) {
            // Unknown product: create a deleted placeholder named after its key
            product = ExternalMenuItem.getOrCreateProduct(key, null, null, resolvingStrategy);

            // The key doubles as the placeholder's name and the product is marked deleted.
            product.setNameLocal(key);
            product.setDeleted(true);

            // The placeholder is reported as changed and saved at once, before the program that
            // refers to it.
            resolvingStrategy.onInitialized(product, true);
            product.mergeSaveOrUpdate();
        }
        return product;
    }

    /**
     * Looks up the program through the strategy's cache by its mapping args and runs the factory
     * only when none is found. The factory defaults are a new Guid, the current time as start,
     * ORDER type, an empty SearchInfo, PERCENT calculation and REVENUE_LEVEL compensation;
     * toInternal relies on the SearchInfo being non-null.
     */
    @NotNull
    public static IncentiveProgram getOrCreateIncentiveProgram(@NotNull String id, @NotNull ImportResolvingStrategy resolvingStrategy) {
        return resolvingStrategy.getOrCreateCachedEntity(IncentiveProgram.class, getMappingArgs(id), () -> {
            IncentiveProgram res = new IncentiveProgram();
            res.setId(Guid.next());
            res.setAvailableFrom(new Date());
            res.setIncentiveType(IncentiveType.ORDER);
            res.setSearchInfo(new SearchInfo());
            res.setCalculationType(CalculationType.PERCENT);
            res.setCompensationType(CompensationType.REVENUE_LEVEL);
            return res;
        }, true);
    }

    /**
     * Builds the single identifier that pairs IncentiveProgram.class with the external id; the
     * program lookup and the main-program lookup both use it, so the same id reaches the same
     * cache entry.
     */
    @NotNull
    public static MappingArgs getMappingArgs(@NotNull String id) {
        return MappingArgs.create(
            EntityMappingElementIdentifier.add(IncentiveProgram.class, id)
        );
    }
}
