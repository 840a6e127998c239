/*
 * Exposes REST endpoints for suppliers: listing and searching them as Employee DTOs, and returning
 * a supplier's price list for a date. Listing and search go through a PersistedEntityServiceHelper
 * that the constructor limits to users matching the supplier predicate and sorts alphabetically.
 * The price-list endpoint is static and does not use that helper. It finds the supplier by code,
 * works out the lookup date, then reads the price list in a read-only transaction.
 */
package resto.api.v1.employees;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.Validate;

import resto.api.util.PersistedEntityServiceHelper;
import resto.api.util.Transacted;
import resto.api.v1.employees.dto.Employee;
import resto.api.v1.employees.dto.supplier.SupplierPriceListItemDto;
import resto.back.employees.dao.LoadedUsers;
import resto.back.store.pricelist.AbstractIncomingPriceList;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * API поставщиков
 */
@Path("suppliers")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class SupplierApiService {

    // Configured once in the constructor; the predicate and ordering set there apply to both list
    // and search.
    private final PersistedEntityServiceHelper<User, Employee> helper;

    public SupplierApiService() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        helper = new PersistedEntityServiceHelper<>(
                User.class,
                Employee.class,
                new Employee.UserMapper(em),
                em);
        // Restricts every helper query to users that match the supplier predicate.
        helper.setPrimaryPredicate(User.PREDICATE_USER_IS_SUPPLIER);
        helper.setOrdering(Employee.ALPHABETICAL);
    }

    @GET
    public List<Employee> list(@QueryParam("includeDeleted") Boolean includeDeleted,
                               @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom)
    {
        // Extra filter on top of the supplier predicate: a user is kept only when its revision is
        // greater than revisionFrom. Example: revisionFrom 5 keeps revision 6 and drops revision
        // 5. With the default -1, every user with revision 0 or more passes. includeDeleted is
        // passed on as is, including null.
        return helper.list(user -> {
            return user != null && user.getRevision() > revisionFrom;
        }, includeDeleted);
    }

    /**
     * Вернуть актуальный прайс-лист поставщика.
     *
     * @param supplierCode Код поставщика
     * @param dateStr      На какую дату вернуть прайс-лист
     * @return Прайс-лист поставщика
     */
    @GET
    @Path("{code}/pricelist")
    public static List<SupplierPriceListItemDto> getSupplierPriceList(@PathParam("code") String supplierCode, @QueryParam("date") String dateStr) {
        // commons-lang3 Validate.notNull throws NullPointerException with this message when no
        // code is given.
        Validate.notNull(supplierCode, "Supplier code is null");
        LoadedUsers loadedUsers = RestoServiceLocator.get(LoadedUsers.class);
        User supplier = loadedUsers.getUserByCode(supplierCode);
        // An unknown supplier code is answered with HTTP 409 and a plain-text message, not 404.
        if (supplier == null) {
            throw new WebApplicationException(Response.status(Response.Status.CONFLICT).type("text/plain; charset=UTF-8").entity(String.format("Supplier with code '%s' is not found", supplierCode)).build());
        }
        // If no date is given, DateUtils.MAX_DATE is the date used for the lookup.
        Date date = DateUtils.MAX_DATE;
        if (dateStr != null) {
            try {
                // The string is parsed with DATE_FORMAT, then passed through LocalDate and back,
                // so any time of day is dropped. A parse failure is also answered with 409 and the
                // parser's message.
                date = DateUtils.toDate(DateUtils.toLocalDate(DateUtils.DATE_FORMAT.parse(dateStr)));
            } catch (ParseException pe) {
                throw new WebApplicationException(Response.status(Response.Status.CONFLICT).type("text/plain; charset=UTF-8").entity(pe.getLocalizedMessage()).build());
            }
        }
        // date is reassigned above, so it cannot be captured by the lambda; a final copy is
        // captured instead.
        final Date dateFinal = DateUtils.copyDate(date);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransactedReadonly(() -> {
            SupplierPriceListTable supplierPriceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
            SupplierPriceList supplierPriceList = supplierPriceListTable.getByDate(supplier, dateFinal);
            // When no price list exists for that date, an empty list is returned instead of an
            // error.
            return Optional.ofNullable(supplierPriceList)
                    .map(AbstractIncomingPriceList::getItems).orElse(Collections.emptyList())
                    .stream()
                    .map(SupplierPriceListItemDto::createFrom)
                    .collect(Collectors.toList());
        });
    }

    /**
     * Поиск поставщиков по параметрам запроса
     *
     * @param requestInfo параметры поиска, которые передал пользователь в строке запроса
     * @return отфильтрованный список поставщиков
     */
    @GET
    @Path("search")
    public List<Employee> search(@Context final UriInfo requestInfo) {
        // All filtering comes from the request's query parameters, and the search runs inside a
        // transaction.
        return helper.search(requestInfo, Transacted.TRUE);
    }
}
