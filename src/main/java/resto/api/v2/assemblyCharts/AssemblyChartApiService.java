/*
 * Serves assembly charts (calculation cards) and their prepared counterparts over REST, both for
 * reading and for create, update and delete. Read endpoints parse the requested dates with the
 * shared dateProvider, look charts up in AssemblyChartTable or PreparedAssemblyChartTable and turn
 * them into DTOs, optionally in the context of a department. getAll and getAllUpdate share one
 * implementation: a negative knownRevision means a full export, a positive one returns only charts
 * with a higher revision plus the ids deleted since then, and the returned revision is what the
 * next incremental call should send. Write endpoints sort the items by sort weight, collect
 * validation errors as ErrorDto, set each item's package count from the stored chart, convert the
 * DTO to an entity and map ProductsAssemblyChartService's save status to a result or to error
 * codes.
 */
package resto.api.v2.assemblyCharts;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ErrorCodesDto;
import resto.api.DisplayableApiException;
import resto.api.util.media.DateProvider;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.assemblyCharts.dto.AssemblyChartDto;
import resto.api.v2.assemblyCharts.dto.AssemblyChartItemDto;
import resto.api.v2.assemblyCharts.dto.ChartResultDto;
import resto.api.v2.assemblyCharts.dto.PreparedChartDto;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.entities.dto.ResultDto;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartNode;
import resto.back.store.AssemblyChartSaveResult;
import resto.back.store.AssemblyChartTable;
import resto.back.store.AssemblyChartsTreeDayRecursiveBuilder;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.ProductsAssemblyChartService;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.deleted.DeletedEntityUtils;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionDao;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Holds no per-request state; the only instance field is the date parser, and several endpoints
 * are static.
 */
@Path("v2/assemblyCharts")
@Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
@Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
public class AssemblyChartApiService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Parses the date query parameters of every instance endpoint; the static endpoints take
     * LocalDate fields from DTOs or take no dates at all.
     */
    @NotNull
    private final DateProvider dateProvider = new DateProvider();

    /**
     * Получить все калькуляционные карты, действующие в указанном периоде.
     * @param dateFrom начальная дата отбора
     * @param dateTo конечная дата отбора
     * @param includeDeletedProducts включать карты удаленных товаров
     * @param includePreparedCharts вернуть подготовленные карты (нормативные)
     * @return ChartResultDto
     */
    @GET
    @Path("getAll")
    public ChartResultDto getAll(
            @QueryParam("dateFrom") @NotNull String dateFrom,
            @QueryParam("dateTo") @Nullable String dateTo,
            @QueryParam("includeDeletedProducts") @DefaultValue("true") boolean includeDeletedProducts,
            @QueryParam("includePreparedCharts") @DefaultValue("false") boolean includePreparedCharts) {

        // Passing -1 turns off revision filtering: every chart in the period passes the revision
        // filter, the rollback check is skipped and getDeletedIds returns null, so no deletions
        // are reported.
        return getAllUpdateImpl(-1, dateFrom, dateTo, includeDeletedProducts, includePreparedCharts);
    }

    /**
     * Получить калькуляционные карты, действующие в указанном периоде и измененные после указанной ревизии.
     * @param knownRevision последняя известная клиенту ревизия
     * @param dateFrom начальная дата отбора
     * @param dateTo конечная дата отбора
     * @param includeDeletedProducts включать карты удаленных товаров
     * @param includePreparedCharts вернуть подготовленные карты (нормативные)
     * @return ChartResultDto Метод возвращает изменения в калькуляционных картах, сделанные ПОСЛЕ указанной ревизии.
     */
    @GET
    @Path("getAllUpdate")
    public ChartResultDto getAllUpdate(
            @QueryParam("knownRevision") int knownRevision,
            @QueryParam("dateFrom") @NotNull String dateFrom,
            @QueryParam("dateTo") @Nullable String dateTo,
            @QueryParam("includeDeletedProducts") @DefaultValue("true") boolean includeDeletedProducts,
            @QueryParam("includePreparedCharts") @DefaultValue("false") boolean includePreparedCharts) {

        // knownRevision has no default, so a request without it arrives as 0 under JAX-RS
        // primitive handling, and getAllUpdateImpl rejects 0.
        return getAllUpdateImpl(knownRevision, dateFrom, dateTo, includeDeletedProducts, includePreparedCharts);
    }

    /**
     * Example: knownRevision 120 with a maximum exportable revision of 150 returns the charts with
     * revision 121 or higher, the ids deleted after 120 and 150 as the new revision; knownRevision
     * -1 returns every chart in the period.
     */
    private ChartResultDto getAllUpdateImpl(int knownRevision, @NotNull String dateFromRequested, @Nullable String dateToRequested, boolean includeDeletedProducts, boolean includePreparedCharts) {
        Date dateFrom = dateProvider.parse(dateFromRequested);
        // StringUtils.isEmpty covers both a missing and an empty dateTo, and either one gives an
        // open-ended period up to DateUtils.MAX_DATE.
        Date dateTo = StringUtils.isEmpty(dateToRequested) ? DateUtils.MAX_DATE : dateProvider.parse(dateToRequested);

        // Without deleted products getMaxExportableRevision gives -1, so an incremental response
        // would carry no usable revision; this is why revisioned requests must keep
        // includeDeletedProducts true.
        if (knownRevision > 0 && !includeDeletedProducts)
            throw new IllegalArgumentException("Please specify includingDeletedProducts = true in ALL revisioned requests including first getAllUpdate or getAll");

        // 0 is what a missing knownRevision becomes. getAll always sends -1 and so never reaches
        // this check.
        if (knownRevision == 0)
            throw new IllegalArgumentException("knownRevision is not specified");

        // Read before the charts are loaded, so any change committed during the export has a
        // revision above this value and comes back on the next incremental call.
        final int maxExportableRevision = getMaxExportableRevision(includeDeletedProducts);

        // Never true for getAll, because its -1 fails the first condition. Example: the client
        // knows 200 and the server maximum is 150, so the client gets revision -1 with every list
        // null.
        if (knownRevision >= 0 && knownRevision > maxExportableRevision) {
            // Server DB may have been rolled back
            LOG.warn.format("Requested revision is greater than max exportable revision (Server DB was rolled back?): %d > %d. Returning special empty result.",
                    knownRevision, maxExportableRevision);
            return new ChartResultDto(-1, null, null, null, null);
        }

        // The transaction context is chosen from dateFrom alone, even when dateTo reaches far
        // beyond it.
        Collection<AssemblyChart> assemblyCharts = callInContext(dateFrom, () -> AssemblyChartTable.getInstance().getAllByIntersection(dateFrom, dateTo));
        // The comparison is strict, so a chart whose revision equals knownRevision is not sent
        // again. DTOs are built without a department.
        List<AssemblyChartDto> assemblyChartDtos = assemblyCharts.stream()
                .filter(ac -> knownRevision < 0 || knownRevision < ac.getRevision()) // Если ревизии не задана, выводятся все значения, если нет, то только изменившиеся после прошлого запроса.
                .filter(ac -> includeDeletedProducts || !ac.getProduct().isDeleted())
                .map(ac -> AssemblyChartDto.from(ac, null))
                .collect(Collectors.toList());
        // Null for full exports; for incremental ones it holds the UUIDs of charts deleted after
        // knownRevision.
        Set<UUID> deletedAssemblyChartIds = getDeletedIds(AssemblyChart.class, knownRevision);

        List<PreparedChartDto> preparedChartDtos;
        Set<UUID> deletedPreparedChartIds;

        // When prepared charts are not requested, both prepared fields of the result are null
        // rather than empty. A client can therefore tell "not requested" apart from "none found".
        if (includePreparedCharts) {
            Collection<PreparedAssemblyChart> preparedCharts = callInContext(dateFrom, () -> PreparedAssemblyChartTable.getInstance().getAllByIntersection(dateFrom, dateTo));
            preparedChartDtos = preparedCharts.stream()
                    .filter(entity -> knownRevision < 0 || knownRevision < entity.getRevision()) // Если ревизии не задана, выводятся все значения, если нет, то только изменившиеся после прошлого запроса.
                    .filter(entity -> includeDeletedProducts || !entity.getProduct().isDeleted())
                    .map(pc -> PreparedChartDto.from(pc, null))
                    .collect(Collectors.toList());
            deletedPreparedChartIds = getDeletedIds(PreparedAssemblyChart.class, knownRevision);
        } else {
            preparedChartDtos = null;
            deletedPreparedChartIds = null;
        }
        // The first argument is the revision the client keeps for its next getAllUpdate call.
        return new ChartResultDto(maxExportableRevision, assemblyChartDtos, preparedChartDtos, deletedAssemblyChartIds, deletedPreparedChartIds);
    }

    /**
     * Возвращает максимальную выгружаемую ревизию или -1, если карты удаленных товаров не запрашиваются.
     */
    private static int getMaxExportableRevision(boolean includeDeletedProducts) {
        // The DAO is queried inside HibernateSession.exec only when deleted products are included;
        // otherwise the lambda returns -1 at once.
        return HibernateSession.<Integer>exec(() -> includeDeletedProducts
                ? RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision()
                : -1);
    }

    /**
     * Выполняет запрос в транзакции EntityManager, если дата входит в его период, иначе в сессии Hibernate.
     */
    @NotNull
    private static <T> Collection<T> callInContext(@NotNull Date date, @NotNull Callable<Collection<T>> call) {
        // Dates inside the EntityManager's period are served through its transaction; all other
        // dates go straight to a Hibernate session.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection result = em.isInPeriod(date)
                ? em.callTransacted(call)
                : HibernateSession.exec(call);
        return result;
    }

    @Nullable
    private static <T extends CachedEntity> Set<UUID> getDeletedIds(@NotNull Class<T> cls, int knownRevision) {
        // A negative revision means a full snapshot, so there is nothing deleted to report and
        // null is returned.
        final boolean allChartsNeeded = knownRevision < 0;
        // Deleted Guids are turned into UUIDs; the LinkedHashSet keeps the order in which the
        // database listed them and drops repeats.
        return allChartsNeeded
                ? null
                : HibernateSession.<Set<Guid>>exec(() -> DeletedEntityUtils.listDeletedItemIdsDb(cls, knownRevision, null))
                    .stream().map(el -> el.toUUID()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Получить дерево калькуляционных карт товара и его подготовленную карту на конкретный день
     * @param date день, для которого построена иерархия карт товаров
     * @param productId товар, для которого получают карты и подготовленные карты
     * @param departmentId подразделение
     * @return ChartResultDto
     */
    @GET
    @Path("getTree")
    public ChartResultDto getTree(
            @QueryParam("date") @NotNull String date,
            @QueryParam("productId") @NotNull UUID productId,
            @QueryParam("departmentId") @Nullable UUID departmentId) {
        // The date is treated as a single day: the tree and the prepared chart are both taken as
        // of this moment.
        Date dateFrom = dateProvider.parse(date);
        Product product = EntityResolverHelper.resolveProduct(productId, null, false);
        // The department is optional. It is passed both to the tree builder and to every DTO
        // conversion below.
        DepartmentEntity department = departmentId == null
                ? null
                : EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, departmentId);
        // A null node means the product has no chart tree for that day. The response then carries
        // empty lists, not null ones, and revision -1.
        AssemblyChartNode node = new AssemblyChartsTreeDayRecursiveBuilder(dateFrom, department).buildRecursiveByProduct(product);
        if (node == null)
            return new ChartResultDto(-1,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    null,
                    null);
        // getChartsRecursive gathers the charts of the whole tree, so the list holds the product's
        // own chart and those reached through its components.
        List<AssemblyChartDto> assemblyChartDtos = node.getChartsRecursive().stream()
                .map(ac -> AssemblyChartDto.from(ac, department))
                .collect(Collectors.toList());
        // The prepared chart is looked up only for the requested product, not for the components
        // in the tree, and the lookup itself ignores the department.
        PreparedAssemblyChart preparedAssemblyChart = PreparedAssemblyChartTable.getInstance().getByDate(product, dateFrom);
        List<PreparedChartDto> preparedChartDtos = new ArrayList<>();
        if (preparedAssemblyChart != null) {
            preparedChartDtos.add(PreparedChartDto.from(preparedAssemblyChart, department));
        }
        // Revision -1 because this is a point-in-time view and takes no part in revision syncing.
        return new ChartResultDto(-1, assemblyChartDtos, preparedChartDtos, null, null);
    }

    /**
     * Получить калькуляционную карту для товара на конкретный день
     * @param date день, для которого получают карту
     * @param productId товар, для которого получают карту
     * @param departmentId подразделение
     * @return DTO калькуляционной карты
     */
    @GET
    @Path("getAssembled")
    @NotNull
    public ChartResultDto getAssembled(
            @QueryParam("date") @NotNull String date,
            @QueryParam("productId") @NotNull UUID productId,
            @QueryParam("departmentId") @Nullable UUID departmentId) {
        Date dateFrom = dateProvider.parse(date);
        Product product = EntityResolverHelper.resolveProduct(productId, null, false);
        DepartmentEntity department = departmentId == null
                ? null
                : EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, departmentId);
        // The lookup uses only product and date; the department affects only the DTO conversion.
        AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getByDate(product, dateFrom);
        AssemblyChartDto dto = assemblyChart == null ? null : AssemblyChartDto.from(assemblyChart, department);
        // With no chart for that day the list holds a single null element rather than being empty,
        // unlike getTree.
        return new ChartResultDto(-1, Collections.singletonList(dto), null, null, null);
    }

    /**
     * Получить подготовленную калькуляционную карту для товара на конкретный день
     * Интерфейс и результат примерно копируют аналогичный метод getAssembled.
     * @param date день, для которого получают карту
     * @param productId товар, для которого получают карту
     * @param departmentId подразделение
     * @return DTO подготовленной калькуляционной карты
     */
    @GET
    @Path("getPrepared")
    @NotNull
    public ChartResultDto getPrepared(
            @QueryParam("date") @NotNull String date,
            @QueryParam("productId") @NotNull UUID productId,
            @QueryParam("departmentId") @Nullable UUID departmentId) {
        Date dateFrom = dateProvider.parse(date);
        Product product = EntityResolverHelper.resolveProduct(productId, null, false);
        DepartmentEntity department = departmentId == null
                ? null
                : EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, departmentId);
        PreparedAssemblyChart assemblyChart = PreparedAssemblyChartTable.getInstance().getByDate(product, dateFrom);
        PreparedChartDto dto = assemblyChart == null ? null : PreparedChartDto.from(assemblyChart, department);
        // Same shape as getAssembled: the prepared slot always holds exactly one element, which
        // may be null, and the assembled slot is null.
        return new ChartResultDto(-1, null, Collections.singletonList(dto), null, null);
    }

    /**
     * Возвращает калькуляционную карту по id.
     *
     * @param assemblyChartId - id карты
     */
    @GET
    @Path("byId")
    public static AssemblyChartDto getAssemblyChartById(@QueryParam("id") UUID assemblyChartId) {
        // Delegates to the private Guid overload, which resolves the chart inside an EntityManager
        // transaction and builds the DTO without a department.
        return getAssemblyChartById(Guid.fromUUID(assemblyChartId));
    }

    /**
     * Возвращает список калькуляционных карт товара.
     *
     * @param productId - id товара
     * @param departmentId - id подразделения
     */
    @GET
    @Path("getHistory")
    public static List<AssemblyChartDto> getAssemblyChartsByProductId(@QueryParam("productId") @NotNull UUID productId, @QueryParam("departmentId") @Nullable UUID departmentId) {
        // AssemblyChartTable.getAll(product) takes no date, so every chart of the product is
        // returned whatever its period; the department affects only the DTO conversion.
        Product product = EntityResolverHelper.resolveProduct(productId, null, false);
        DepartmentEntity department = departmentId == null
                ? null
                : EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, departmentId);
        return AssemblyChartTable.getInstance().getAll(product)
                .stream()
                .map(ac -> AssemblyChartDto.from(ac, department))
                .collect(Collectors.toList());
    }

    /**
     * Изменяет калькуляционную карту и возвращает сохранённую карту.
     * В случае, если проверка не пройдена возвращает список ErrorDto.
     *
     * @param assemblyChartDto DTO карты
     */
    @POST
    @Path("update")
    public static ResultDto<AssemblyChartDto> updateAssemblyChart(AssemblyChartDto assemblyChartDto) {

        // Validation runs inside an EntityManager transaction because it resolves the stored chart
        // and its items. It also changes the DTO, sorting its items and overwriting their package
        // counts, before the save below runs outside that transaction.
        List<ErrorDto> errors = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> validateAndUpdate(assemblyChartDto));
        if (!errors.isEmpty()) {
            return new ResultDto<>(errors, null);
        }
        // The false flag is the one used for updates; createAssemblyChart passes true.
        return saveAssemblyChart(AssemblyChartDto.to(assemblyChartDto, false));
    }

    /**
     * Проверяет, что id карты указан, заполняет количество упаковок в каждом компоненте,
     * после проверяет карту на корректность. В случае ошибки, возвращает список ошибок.
     *
     * @param assemblyChartDto DTO карты
     * @return список ошибок
     */
    private static List<ErrorDto> validateAndUpdate(AssemblyChartDto assemblyChartDto) {
        // Sorting first lets validation compare each item's position with its weight. Example:
        // weights 2, 0, 1 become 0, 1, 2 and pass; weights 0, 2, 3 fail at position 1.
        assemblyChartDto.getItems().sort((item1, item2) -> Double.compare(item1.getSortWeight(), item2.getSortWeight()));
        if (assemblyChartDto.getId() == null) {
            // A missing id raises an exception, which leaves the transaction, instead of adding an
            // ErrorDto.
            throw new DisplayableApiException("Assembly chart id is not specified.");
        }
        AssemblyChart oldAssemblyChart = EntityResolverHelper.resolveCachedEntity(AssemblyChart.class, assemblyChartDto.getId());

        // Package counts are always taken from the stored chart, so a client value is replaced
        // before validation and before saving.
        updatePackageCount(assemblyChartDto, oldAssemblyChart);

        return validateAssemblyChartDto(assemblyChartDto, oldAssemblyChart);
    }

    /**
     * Заполняет количество упаковок в каждом компоненте assemblyChartDto значением из соответствующего
     * компонента текущей карты, а если такого нет, то нулём.
     *
     * @param assemblyChartDto DTO карты
     * @param assemblyChart    текущая карта
     */
    private static void updatePackageCount(AssemblyChartDto assemblyChartDto, @Nullable AssemblyChart assemblyChart) {
        // With no stored chart the map is null, and every item gets zero.
        Map<Guid, AssemblyChartItem> oldItems = getAssemblyChartItemMap(assemblyChart);
        for (AssemblyChartItemDto assemblyChartItemDto : assemblyChartDto.getItems()) {
            BigDecimal packageCount = BigDecimal.ZERO;
            // Example: an item whose id matches a stored item with package count 3 keeps 3; an
            // item with a null or unknown id gets 0. During an update, validation then throws for
            // unknown ids.
            if (assemblyChartItemDto.getId() != null && oldItems != null) {
                AssemblyChartItem assemblyChartItem = oldItems.get(Guid.fromUUID(assemblyChartItemDto.getId()));
                packageCount = assemblyChartItem == null ? BigDecimal.ZERO : assemblyChartItem.getPackageCount();
            }
            assemblyChartItemDto.setPackageCount(packageCount);
        }
    }

    /**
     * Сохраняет калькуляционную карту.
     * В случае успеха, возвращает ResultDto со сохранённой картой.
     * В случае неудаче возвращает список ошибок.
     *
     * @param assemblyChart - карта
     */
    private static ResultDto<AssemblyChartDto> saveAssemblyChart(AssemblyChart assemblyChart) {
        // The status decides the response: OK returns the reloaded chart, the two reference cases
        // return one error each and any other status throws.
        AssemblyChartSaveResult saveResult = ProductsAssemblyChartService.saveAssemblyChart(assemblyChart, true, true);
        switch (saveResult.getStatus()) {
            case OK: {
                // The chart is reloaded by id in a new transaction, so the response shows the
                // stored state rather than the submitted DTO.
                return new ResultDto<>(getAssemblyChartById(assemblyChart.getId()));
            }
            case SELF_REFERENCE: {
                return createErrorResult("Assembly chart has self reference product.", ErrorCodesDto.ASSEMBLY_CHART_SELF_REFERENCE);
            }
            case CYCLIC_REFERENCE: {
                return createErrorResult("Assembly chart has cyclic reference products.", ErrorCodesDto.ASSEMBLY_CHART_CYCLIC_REFERENCE);
            }
            // Any status not listed above is raised as an exception, not returned as an ErrorDto.
            default:
                throw new DisplayableApiException("Unknown save result.");
        }
    }

    private static AssemblyChartDto getAssemblyChartById(Guid id) {
        // Runs in its own EntityManager transaction and converts without a department, so
        // department-specific values are not applied here.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            AssemblyChart assemblyChart = EntityResolverHelper.resolveCachedEntity(AssemblyChart.class, id);
            return AssemblyChartDto.from(assemblyChart, null);
        });
    }

    /**
     * Wraps one message and code as the error list of a ResultDto with no value.
     */
    private static ResultDto<AssemblyChartDto> createErrorResult(String errorMessage, ErrorCodesDto code) {
        return new ResultDto<>(Collections.singletonList(new ErrorDto(errorMessage, code)), null);
    }

    /**
     * Создаёт калькуляционную карту и возвращает, создана ли карта.
     * В случае, если проверка не пройдена возвращает список ErrorDto.
     *
     * @param assemblyChartDto DTO карты
     */
    @POST
    @Path("save")
    public static ResultDto<AssemblyChartDto> createAssemblyChart(AssemblyChartDto assemblyChartDto) {
        // Creation validates against no stored chart, so item ids are not checked for existence,
        // and every package count is then set to zero. The validation does not read package
        // counts, so setting them after it does not change its outcome.
        assemblyChartDto.getItems().sort((item1, item2) -> Double.compare(item1.getSortWeight(), item2.getSortWeight()));
        List<ErrorDto> errors = validateAssemblyChartDto(assemblyChartDto, null);
        if (!errors.isEmpty()) {
            return new ResultDto<>(errors, null);
        }
        updatePackageCount(assemblyChartDto, null);
        // true marks the conversion as creating a new chart.
        return saveAssemblyChart(AssemblyChartDto.to(assemblyChartDto, true));
    }

    /**
     * Возвращает дату окончания действия калькуляционной карты,
     * если localDate == null, то возвращает MAX_DATE, в других случаях возвращает localDate в Date,
     * но не позже MAX_DATE.
     *
     * @param localDate дата
     */
    @NotNull
    private static Date convertDateTo(@Nullable LocalDate localDate) {
        // Example: a null end date becomes MAX_DATE, and a date later than MAX_DATE is cut back to
        // MAX_DATE, so the stored end never passes that bound.
        Date date = localDate == null ? DateUtils.MAX_DATE : DateUtils.toDate(localDate);
        if (date.after(DateUtils.MAX_DATE)) {
            date = DateUtils.MAX_DATE;
        }
        return date;
    }

    /**
     * @param assemblyChart карта для которой возвращается map
     * @return Если assemblyChart == null, то возвращает null,
     * в других случаях возвращает item'ы из assemblyChart по их id.
     */
    @Nullable
    private static Map<Guid, AssemblyChartItem> getAssemblyChartItemMap(@Nullable AssemblyChart assemblyChart) {
        // Collectors.toMap throws IllegalStateException if two items share an id.
        return assemblyChart == null ? null : assemblyChart.getItems()
                .stream()
                .collect(Collectors.toMap(Entity::getId, item -> item));
    }

    /**
     * Проверяет калькуляционную карту, используется при создании и корректировке карты.
     * Проверяет, что имеется товар, тип которого допускает калькуляционные карты.
     * Проверяет, чтобы момент окончания действия карты был позже момента начала действия.
     * Проверяет, чтобы собранное количество было положительным числом.
     * Проводит валидацию items'ов.
     *
     * @param assemblyChartDto DTO карты
     * @param oldAssemblyChart то, что изменяется или null если создаётся новая карта
     * @return список ошибок
     */
    private static List<ErrorDto> validateAssemblyChartDto(AssemblyChartDto assemblyChartDto, @Nullable AssemblyChart oldAssemblyChart) {
        List<ErrorDto> errors = new ArrayList<>();
        // When charts are not editable this is the only error returned; no other check runs.
        if (!ProductsAssemblyChartService.isAssemblyChartsEditable()) {
            errors.add(new ErrorDto("Assembly chart is not editable.", ErrorCodesDto.ASSEMBLY_CHART_IS_NOT_EDITABLE));
            return errors;
        }

        // The assembled product is resolved before any other field is checked.
        Product assembledProduct = EntityResolverHelper.resolveProduct(assemblyChartDto.getAssembledProductId(), null, false);
        if (!assembledProduct.mayHaveAssemblyCharts()) {
            errors.add(new ErrorDto("Assembled product type is invalid.", ErrorCodesDto.INVALID_ASSEMBLED_PRODUCT_TYPE));
        }

        Date dateFrom = DateUtils.toDate(assemblyChartDto.getDateFrom());
        Date dateTo = convertDateTo(assemblyChartDto.getDateTo());
        // The start must be strictly before the end, so equal dates fail; with no end date any
        // start before MAX_DATE passes.
        if (!dateFrom.before(dateTo)) {
            errors.add(new ErrorDto("Period is invalid.", ErrorCodesDto.INVALID_PERIOD));
        }

        // Zero fails as well as negative values.
        if (assemblyChartDto.getAssembledAmount().signum() <= 0) {
            errors.add(new ErrorDto("Assembled amount is invalid.", ErrorCodesDto.INVALID_ASSEMBLED_AMOUNT));
        }

        // The checks do not stop at the first failure, so one response can list several errors.
        if (assemblyChartDto.getItems().isEmpty()) {
            errors.add(new ErrorDto("Assembly chart is empty.", ErrorCodesDto.ASSEMBLY_CHART_IS_EMPTY));
        }

        // Null when creating, which turns off the item-existence check in
        // validateAssemblyChartItem.
        Map<Guid, AssemblyChartItem> oldItems = getAssemblyChartItemMap(oldAssemblyChart);
        for (int i = 0; i < assemblyChartDto.getItems().size(); i++) {
            AssemblyChartItemDto itemDto = assemblyChartDto.getItems().get(i);
            // The cast truncates: a weight of 1.7 at position 1 passes, and so does -0.5 at
            // position 0. Items must therefore be numbered 0, 1, 2 and so on in sorted order.
            int sortWeight = (int) itemDto.getSortWeight();
            if (sortWeight != i) {
                errors.add(new ErrorDto(String.format("Expected sort weight is %s, but was %s.", i, sortWeight), ErrorCodesDto.INCORRECT_SORT_WEIGHT));
            }
            validateAssemblyChartItem(itemDto, oldItems, errors);
        }
        return errors;
    }

    /**
     * Проверяет item карты, вызывает проверку типа упаковки и проверку количеств:
     * если упаковка не найдена у товара, то добавляет ошибку в список errors.
     * количество должно быть неотрицательным, в противном случае добавляет ошибку в список errors.
     *
     * @param itemDto  item для проверки
     * @param oldItems item'ы изменяемой карты или null если создаётся новая карта
     * @param errors   список ошибок
     */
    private static void validateAssemblyChartItem(AssemblyChartItemDto itemDto, @Nullable Map<Guid, AssemblyChartItem> oldItems, List<ErrorDto> errors) {
        // Applies only to updates. An item id that is not in the stored chart aborts the request
        // with an exception, while items with a null id count as new and are accepted.
        if (oldItems != null && itemDto.getId() != null) {
            if (!oldItems.containsKey(Guid.fromUUID(itemDto.getId()))) {
                throw new DisplayableApiException("Assembly chart item is not found.");
            }
        }
        // Each item's product is resolved so that its package type can be checked against that
        // product's containers.
        Product product = EntityResolverHelper.resolveProduct(itemDto.getProductId(), null, false);
        validatePackageType(itemDto.getPackageTypeId(), product, errors);
        // All nine amounts are checked separately, so one item can add up to nine NEGATIVE_AMOUNT
        // errors, each naming its field.
        validateAmount(itemDto.getAmountIn(), "amountIn", errors);
        validateAmount(itemDto.getAmountMiddle(), "amountMiddle", errors);
        validateAmount(itemDto.getAmountOut(), "amountOut", errors);
        validateAmount(itemDto.getAmountIn1(), "amountIn1", errors);
        validateAmount(itemDto.getAmountOut1(), "amountOut1", errors);
        validateAmount(itemDto.getAmountIn2(), "amountIn2", errors);
        validateAmount(itemDto.getAmountOut2(), "amountOut2", errors);
        validateAmount(itemDto.getAmountIn3(), "amountIn3", errors);
        validateAmount(itemDto.getAmountOut3(), "amountOut3", errors);
    }

    /**
     * Проверяет, что упаковка packageTypeId есть у товара, в противном случае добавляет ошибку в список errors.
     */
    private static void validatePackageType(@Nullable UUID packageTypeId, Product product, List<ErrorDto> errors) {
        // A null package type is accepted without any lookup.
        if (packageTypeId != null) {
            Container container = product.getContainerById(Guid.fromUUID(packageTypeId));
            if (container == null) {
                errors.add(new ErrorDto(
                        String.format("Cannot find container in product '%s'", product.getName()),
                        ErrorCodesDto.CONTAINER_NOT_FOUND
                ));
            }
        }
    }

    /**
     * Проверяет, что amount - неотрицательное число, в противном случае добавляет ошибку в список errors и,
     * заменяет в сообщении ошибки %s на amountName
     *
     * @param amount     количество
     * @param amountName имя количества
     * @param errors     список ошибок
     */
    private static void validateAmount(BigDecimal amount, String amountName, List<ErrorDto> errors) {
        // Only negative values are rejected; zero is allowed, unlike the assembled amount.
        if (amount.signum() < 0) {
            errors.add(new ErrorDto(
                    String.format("Field '%s' is negative.", amountName),
                    ErrorCodesDto.NEGATIVE_AMOUNT
            ));
        }
    }

    /**
     * Only the DTO's id is used. Deletion runs in a StoreSessionTemplate session nested inside an
     * EntityManager transaction, and on success the deleted id is returned.
     */
    @POST
    @Path("delete")
    public static ResultDto<UUID> deleteAssemblyChart(@NotNull AssemblyChartDto dto) {
        if (dto.getId() == null) {
            throw new DisplayableApiException("Assembly chart id is not specified.");
        } else {
            return RestoServiceLocator.get(EntityManager.class).<ResultDto<UUID>>callTransacted(
                    () -> StoreSessionTemplate.create().<ResultDto<UUID>>exec(
                            () -> {
                                // The editability check is made inside the same session and
                                // transaction as the delete, and a failure is returned as an
                                // ErrorDto rather than thrown.
                                if (!ProductsAssemblyChartService.isAssemblyChartsEditable()) {
                                    return new ResultDto<>(Collections.singletonList(new ErrorDto("Assembly chart is not editable.",
                                            ErrorCodesDto.ASSEMBLY_CHART_IS_NOT_EDITABLE)
                                    ), null);
                                }
                                ProductsAssemblyChartService.deleteAssemblyChart(Guid.fromUUID(dto.getId()));
                                return new ResultDto<>(dto.getId());
                            }
                    )
            );
        }
    }
}
