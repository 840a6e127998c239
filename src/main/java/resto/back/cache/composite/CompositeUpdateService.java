/*
 * Builds composite snapshots for back-office and front clients, one call each. Each builder reads
 * part of its data inside HibernateSession.exec, where it also takes the highest exportable
 * revision as the target and marks the result as a full update. It reads the rest inside
 * EntityManager.callTransacted, then merges the two halves through the all-argument constructor.
 * The front snapshot also reports, for each group of entity classes, the largest revision
 * UpdateManager returns for the caller's revision. The Forced variants differ from the Cached ones
 * only in what they do before delegating: the back-office one clears StoreServiceCache, and the
 * front one does nothing extra.
 */
package resto.back.cache.composite;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.cache.UpdateManager;
import resto.back.employees.EmployeesService;
import resto.back.store.ProductsAssemblyInfoService;
import resto.back.store.StoreService;
import resto.back.store.pricelist.SupplierPriceList;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.RevisionDao;
import resto.front.currency.CurrencyRateService;
import resto.frontnet.stopList.StopListItem;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.caching.StoreServiceCache;
import resto.utils.log4j.RestoLogger;

@SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
@RemoteService(name = "compositeUpdate")
public class CompositeUpdateService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    @NotTransacted
    @NotNull
    public static BackOfficeNomenclatureUpdate getBackOfficeNomenclatureUpdateForced(@Arg("revision") int revision,
                                                                                     @Arg("department") @Nullable DepartmentEntity department) {
        // Сбрасываем кэш StoreServiceCache
        StoreServiceCache storeServiceCache = RestoServiceLocator.get(StoreServiceCache.class);
        // Empties every StoreServiceCache entry before the shared implementation runs; this is the
        // only difference from the Cached operation.
        storeServiceCache.invalidateAll();

        return getBackOfficeNomenclatureUpdateImpl(revision, department);
    }

    @Op
    @NotTransacted
    @NotNull
    public static BackOfficeNomenclatureUpdate getBackOfficeNomenclatureUpdateCached(@Arg("revision") int revision,
                                                                                     @Arg("department") @Nullable DepartmentEntity department) {
        return getBackOfficeNomenclatureUpdateImpl(revision, department);
    }

    @NotTransacted
    @NotNull
    private static BackOfficeNomenclatureUpdate getBackOfficeNomenclatureUpdateImpl(int fromRevision, @Nullable DepartmentEntity department) {
        // All dates come from the session's operation date: dateFrom is its start of day, used for
        // allergen groups, and dateInfo goes to the balance query.
        Date opDate = TerminalSessionImpl.getOpDate();
        Date dateFrom = DateUtils.toStartOfTheDay(opDate);
        DateInfo dateInfo = DateInfo.of(opDate);

        BackOfficeNomenclatureUpdate dbPart = HibernateSession.exec(() -> {
            // The target revision is read in the same HibernateSession block as the cost prices,
            // balances and inventory dates.
            int toRevision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
            logRevision(fromRevision, toRevision);
            // The true flag marks a full update; logRevision only logs a differing request, and
            // the data below is always read in full.
            BackOfficeNomenclatureUpdate result = new BackOfficeNomenclatureUpdate(toRevision, true);
            result.productCostPricesByDepartment = StoreService.getProductCostPricesByDepartment(department, true);
            result.productsBalanceForDate = StoreService.getProductsBalanceForDateDepartment(dateInfo, department);
            result.lastInventoryDates = StoreService.getLastInventoryDatesForDepartment(department);
            return result;
        });

        // The assembly-related fields are filled on a blank instance inside an EntityManager
        // transaction; its revision fields are ignored at the merge.
        BackOfficeNomenclatureUpdate emPart = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            BackOfficeNomenclatureUpdate result = new BackOfficeNomenclatureUpdate();
            result.productTreeWarnings = ProductsAssemblyInfoService.getProductTreeWarnings();
            result.allergenGroups = ProductsAssemblyInfoService.getAllergenGroups(department, null, dateFrom);
            result.currentWriteoffStrategyForProducts = ProductsAssemblyInfoService.getCurrentWriteOffStrategyForProducts(department);
            result.productUsagesSummary = ProductsAssemblyInfoService.getProductUsagesSummary();
            return result;
        });

        // The revision and the full-update flag come only from the Hibernate half; each data field
        // is taken from whichever half filled it.
        return new BackOfficeNomenclatureUpdate(dbPart.revision, dbPart.fullUpdate,
                dbPart.productCostPricesByDepartment,
                dbPart.productsBalanceForDate,
                dbPart.lastInventoryDates,
                emPart.productTreeWarnings,
                emPart.allergenGroups,
                emPart.currentWriteoffStrategyForProducts,
                emPart.productUsagesSummary
        );
    }

    @NotTransacted
    public static @NotNull FrontCompositeUpdate getFrontCompositeUpdateForced(@Arg("revision") int revision) {
        return getFrontCompositeUpdateImpl(revision);
    }

    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static FrontCompositeUpdate getFrontCompositeUpdateCached(@Arg("revision") int revision) {
        return getFrontCompositeUpdateImpl(revision);
    }

    private static FrontCompositeUpdate getFrontCompositeUpdateImpl(int fromRevision) {
        // The department comes from the current server instance, not from a caller argument as in
        // the back-office path.
        final DepartmentEntity department = ServerInstance.getCurrentUnsafe().getRmsDepartment();

        final Date opDate = TerminalSessionImpl.getOpDate();
        final Date dateFrom = DateUtils.toStartOfTheDay(opDate);

        final FrontCompositeUpdate dbPart = HibernateSession.exec(() -> {
            int toRevision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
            logRevision(fromRevision, toRevision);

            final FrontCompositeUpdate result = new FrontCompositeUpdate(toRevision, true);
            result.allergenGroupsFront = ProductsAssemblyInfoService.getAllProductsWithAllergenGroups(department);
            result.currencyRates = CurrencyRateService.getRatesForFront();

            // The schedule window starts two days before the operation day and spans 90 days: for
            // an operation on day D it covers D-2 to D+88.
            final Date employeeScheduleFrom = DateUtils.toDate(DateUtils.toLocalDate(dateFrom).minusDays(2));
            final Date employeeScheduleTo = DateUtils.toDate(DateUtils.toLocalDate(employeeScheduleFrom).plusDays(90));
            result.employeeScheduleItems = EmployeesService.getScheduleItemsForDepartment(department, employeeScheduleFrom, employeeScheduleTo);

            return result;
        });

        // Only the corporate hierarchy attributes are read in the EntityManager transaction; the
        // blank instance's other fields are ignored at the merge.
        final FrontCompositeUpdate emPart = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            final FrontCompositeUpdate result = new FrontCompositeUpdate();
            result.frontCorporatedProperties = CorporationService.getRMSCorporatedHierarchyAttributesForFront();
            return result;
        });

        //Получаем последние ревизии из UpdateManager
        ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);

        // Each set groups the classes whose latest revisions are folded into one reported value;
        // LinkedHashSet drops duplicates and keeps insertion order.
        Set<Class<?>> priceListUpdateClasses = new LinkedHashSet<>();
        priceListUpdateClasses.add(TreeMenuChangeDocument.class);
        priceListUpdateClasses.add(PriceListItem.class);

        Set<Class<?>> stopListUpdateClasses = new LinkedHashSet<>();
        stopListUpdateClasses.add(StopListItem.class);

        Set<Class<?>> egaisEntitiesUpdateClasses = new LinkedHashSet<>();
        // Some classes are resolved by name through ClassesRegistry rather than by class literal.
        egaisEntitiesUpdateClasses.add(classesRegistry.forName("EgaisOrganizationEntity"));
        egaisEntitiesUpdateClasses.add(classesRegistry.forName("EgaisProductEntity"));
        egaisEntitiesUpdateClasses.add(classesRegistry.forName("EgaisReplyFormA"));
        egaisEntitiesUpdateClasses.add(SupplierPriceList.class);

        Set<Class<?>> egaisMarkStateClasses = new LinkedHashSet<>();
        egaisMarkStateClasses.add(classesRegistry.forName("EgaisMarkState"));
        egaisMarkStateClasses.add(classesRegistry.forName("EgaisMarkTableItem"));

        // The union of all groups goes to UpdateManager in one call, and max then splits the
        // returned map back into one value per group.
        Set<Class<?>> revisionedClasses = new LinkedHashSet<>();
        revisionedClasses.addAll(priceListUpdateClasses);
        revisionedClasses.addAll(stopListUpdateClasses);
        revisionedClasses.addAll(egaisEntitiesUpdateClasses);
        revisionedClasses.addAll(egaisMarkStateClasses);

        Map<Class<?>, Integer> lastRevisions = RestoServiceLocator.get(UpdateManager.class).getFilteredLastRevisions(fromRevision, revisionedClasses);

        // Unlike the back-office result, this keeps the caller's fromRevision next to the target
        // revision, followed by one folded revision per class group in the order the groups were
        // built.
        return new FrontCompositeUpdate(fromRevision, dbPart.toRevision, dbPart.fullUpdate,
                emPart.frontCorporatedProperties,
                dbPart.allergenGroupsFront,
                dbPart.currencyRates,
                dbPart.employeeScheduleItems,
                max(priceListUpdateClasses, lastRevisions),
                max(stopListUpdateClasses, lastRevisions),
                max(egaisEntitiesUpdateClasses, lastRevisions),
                max(egaisMarkStateClasses, lastRevisions)
        );
    }

    private static void logRevision(int fromRevision, int toRevision) {
        // For example, a request from 10 to 12 logs at trace, 15 to 12 warns, and 12 to 12 or a
        // request of -1 logs nothing; none of these change the result.
        if (fromRevision > -1 && fromRevision < toRevision) {
            LOG.trace.format("Partial update is not implemented, forcing full update instead: %d < %d", fromRevision, toRevision);
        } else if (fromRevision > toRevision) {
            LOG.warn.format("Request revision is greater than current, forcing full update instead: %d > %d", fromRevision, toRevision);
        }
    }

    /**
     * Returns the largest revision among the given classes, or null when none has one: for
     * per-class revisions null, 7, null, 5 the loop yields 7.
     */
    private static @Nullable Integer max(Set<Class<?>> classes, Map<Class<?>, Integer> lastRevisions) {
        Integer max = null;
        for (Class<?> entityClass : classes) {
            Integer lastRevision = lastRevisions.get(entityClass);
            //Вычисляется максимум из lastRevision по всем классам из classes; null-значения после найденной ревизии пропускаются.
            if (max == null || (lastRevision != null && max < lastRevision)) {
                max = lastRevision;
            }
        }
        return max;
    }

}
