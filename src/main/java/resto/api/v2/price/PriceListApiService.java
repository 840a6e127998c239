/*
 * Serves GET v2/price: it returns price-list items whose validity period overlaps the requested
 * dates, optionally limited to departments, filtered by sale state and price type, and grouped per
 * department, product and size. Dates and departments are resolved before a read-only Hibernate
 * session opens. Inside that session the max exportable revision is read and returned with the
 * data, and only items with a revision above revisionFrom are fetched.
 */
package resto.api.v2.price;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.ApiHelper;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.entities.dto.ResultDto;
import resto.api.v2.price.dto.PriceTypeDto;
import resto.api.v2.price.dto.ProductPriceDto;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.revisions.RevisionDao;
import resto.utils.DateUtils;

@Path("v2/price")
@Consumes("application/json; charset=UTF-8")
@Produces("application/json; charset=UTF-8")
public class PriceListApiService {

    @GET
    public ResultDto<List<ProductPriceDto>> getByDate(
            @QueryParam("dateFrom") @NotNull String from,
            @QueryParam("dateTo") @Nullable String to,
            @QueryParam("departmentId") @NotNull List<UUID> departmentIds,
            @QueryParam("includeOutOfSale") boolean includeOutOfSale,
            @QueryParam("type") @Nullable PriceTypeDto type,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {

        Date dateFrom = DateUtils.toDate(ApiHelper.parseLocalDate(from));
        // A missing dateTo becomes DateUtils.MAX_DATE, so the range has no upper bound.
        Date dateTo = to == null ? DateUtils.MAX_DATE : DateUtils.toDate(ApiHelper.parseLocalDate(to));
        // An empty departmentId list gives an empty set, and the query below then covers all
        // departments.
        Set<DepartmentEntity> departments = EntityResolverHelper.resolveDepartmentSetByIds(departmentIds);

        return HibernateSession.execReadonly(() -> {
            Integer revision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();

            ComparableProperty<Date> dateFromProperty = TimeTableItem.getDateFromProperty(PriceListItem.class);
            // Items overlap the range when their start is on or before dateTo and their end is
            // after dateFrom. For a range from day 10 to day 20, an item from day 5 to day 12
            // matches (5 ≤ 20, 12 > 10), but one ending exactly on day 10 does not. With
            // departments given, split1 runs the query for each part of the set.
            List<PriceListItem> items = departments.isEmpty() ? HibernateUtil.fetchAll(PriceListItem.class, HibernateUtil.and(
                    dateFromProperty.lessOrEquals(dateTo),
                    PriceListItem.REVISION_PROPERTY.greaterThan(revisionFrom),
                    PriceListItem.DATE_TO.greaterThan(dateFrom)
            ), dateFromProperty, true) : PropertyUtil.split1(departments, departmentsPart -> HibernateUtil.fetchAll(PriceListItem.class, HibernateUtil.and(
                    dateFromProperty.lessOrEquals(dateTo),
                    PriceListItem.REVISION_PROPERTY.greaterThan(revisionFrom),
                    PriceListItem.DATE_TO.greaterThan(dateFrom),
                    PriceListItem.DEPARTMENT.isIn(departmentsPart)
            ), dateFromProperty, true));

            List<ProductPriceDto> result = items.stream()
                    .filter(i -> includeOutOfSale || i.isIncluded() || !i.getIncludeForCategories().isEmpty())
                    .filter(i -> type == null
                            || i.isScheduled() && type == PriceTypeDto.SCHEDULED ||
                            !i.isScheduled() && type == PriceTypeDto.BASE)
                    .collect(Collectors.groupingBy(i -> new PriceListItemKey(i.getDepartment(), i.getProduct(), i.getProductSize(), null)))
                    .entrySet().stream()
                    .map(entry -> new ProductPriceDto(
                            entry.getKey(),
                            entry.getValue()))
                    .collect(Collectors.toList());

            return ResultDto.of(result, revision);
        });
    }

}
