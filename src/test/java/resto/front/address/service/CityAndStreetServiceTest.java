/*
 * RPC services "city" and "street": cities are saved with a unique name (case ignored) and deleted in
 * bulk; streets are saved with a unique name within their city, found by the searcher's criteria in
 * order, listed and deleted; the forced cities export stops at its licence-id check.
 */
package resto.front.address.service;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.TypedCriteria;
import resto.event.UserEvent;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.iikonet.dao.IikoNetDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.callFailing;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.readDb;
import static resto.front.FrontRpc.server;

class CityAndStreetServiceTest {

    private static final java.lang.reflect.Type BY_VALUE_CITY = new TypeToken<ByValue<City>>() {}.getType();
    private static final java.lang.reflect.Type GUIDS = new TypeToken<Collection<Guid>>() {}.getType();

    static City saveNewCity() {
        final City city = new City(Guid.next(), "City " + UUID.randomUUID());
        call("city", "saveCity", arg("city", BY_VALUE_CITY, ByValue.wrap(city)));
        return city(city.getId());
    }

    private static City city(Guid id) {
        return read(() -> RestoServiceLocator.get(EntityManager.class).get(City.class, id));
    }

    private static Street street(Guid id) {
        return readDb(() -> RestoServiceLocator.get(StreetDao.class).getStreetByIdNullable(id));
    }

    @Test
    void savesAndDeletesCities() {
        server();
        final City city = saveNewCity();
        // the same name in other case is another city's name
        final City namesake = new City(Guid.next(), city.getName().toUpperCase());
        callFailing("city", "saveCity", arg("city", BY_VALUE_CITY, ByValue.wrap(namesake)));
        assertNull(city(namesake.getId()));

        final City other = saveNewCity();
        call("city", "setCitiesDeleted", arg("citiesIds", GUIDS, List.of(city.getId(), other.getId())),
                "<deleted>true</deleted>");
        assertTrue(city(city.getId()).isDeleted());
        assertTrue(city(other.getId()).isDeleted());
        call("city", "setCityDeleted", arg("cityId", Guid.class, city.getId()), "<deleted>false</deleted>");
        assertFalse(city(city.getId()).isDeleted());
    }

    @Test
    void savesSearchesAndDeletesStreets() {
        server();
        final City city = saveNewCity();
        final String name = "Street " + UUID.randomUUID();
        final Street street = new Street(name, city, "ext-" + UUID.randomUUID());
        call("street", "saveStreet", arg("street", Street.class, street));
        assertEquals(name, street(street.getId()).getName());
        // another street of the same name in the same city is refused
        callFailing("street", "saveStreet", arg("street", Street.class, new Street(name, city)));

        final java.lang.reflect.Type streetType = Street.class;
        final Street byNames = call(streetType, "street", "searchStreet", arg("request", StreetSearchRequest.class,
                new StreetSearchRequest(null, null, " " + city.getName() + " ", " " + name + " ")));
        assertEquals(street.getId(), byNames.getId());
        final Street byExternalId = call(streetType, "street", "searchStreet", arg("request", StreetSearchRequest.class,
                new StreetSearchRequest(street.getExternalId(), null, city.getName(), "no such street")));
        assertEquals(street.getId(), byExternalId.getId());
        // an unknown external id decides alone, whatever the names say
        assertNull(call(streetType, "street", "searchStreet", arg("request", StreetSearchRequest.class,
                new StreetSearchRequest("unknown-" + UUID.randomUUID(), null, city.getName(), name))));
        final Street byId = call(streetType, "street", "getStreet", arg("streetId", Guid.class, street.getId()));
        assertEquals(street.getId(), byId.getId());
        final Collection<Street> all = call(new TypeToken<Collection<Street>>() {}.getType(), "street", "getStreets",
                "<revision>0</revision>");
        assertTrue(all.stream().anyMatch(s -> s.getId().equals(street.getId())));

        call("street", "setStreetsDeleted", arg("streetId", GUIDS, List.of(street.getId())), "<deleted>true</deleted>");
        assertTrue(street(street.getId()).isDeleted());
        call("street", "setStreetDeleted", arg("streetId", Guid.class, street.getId()), "<deleted>false</deleted>");
        assertFalse(street(street.getId()).isDeleted());
    }

    @Test
    void forcedCitiesExportStopsWithoutLicenceId() {
        server();
        saveNewCity();
        // without a licence id the exporter returns before its exchange (which resto.iikonet.CloudExchangeClientsTest
        // tests from behind that check): nothing is exported, and neither the export nor a failed one is recorded
        call("city", "forceCitiesExportToIikoNet");
        assertNull(readDb(() -> RestoServiceLocator.get(IikoNetDao.class).getIikoNetCitiesExportEvent()));
        assertTrue(readDb(() -> TypedCriteria.forClass(UserEvent.class)
                .add(UserEvent.EVENT_TYPE.isEqualTo("citiesExportEvent")).list()).isEmpty());
    }
}
