/*
 * Remote operations registered under the name city that flag one or many cities as deleted, save a
 * city after rejecting a duplicate name, and start a city export. Each operation fetches its
 * collaborator from RestoServiceLocator on every call, so the class keeps no state between calls.
 */
package resto.front.address.service;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.address.City;
import resto.front.address.dao.CityDao;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

@SuppressWarnings("unused")
@RemoteService(name = "city")
public class CityService {

    @Op
    public static void setCityDeleted(@Arg("cityId") @NotNull Guid cityId, @Arg("deleted") boolean setDeleted) {
        CityDao cityDao = RestoServiceLocator.get(CityDao.class);
        City city = cityDao.getCityById(cityId);
        city.setDeleted(setDeleted);
    }

    @Op
    public static void setCitiesDeleted(@Arg("citiesIds") @NotNull Collection<Guid> citiesIds,
                                        @Arg("deleted") boolean setDeleted) {
        CityDao cityDao = RestoServiceLocator.get(CityDao.class);
        // Each id is looked up and flagged in turn with the same value, so a repeated id is simply
        // flagged twice.
        for (Guid cityId : citiesIds) {
            City city = cityDao.getCityById(cityId);
            city.setDeleted(setDeleted);
        }
    }

    @Op
    public static void saveCity(@Arg("city") @NotNull ByValue<City> city) throws DisplayableException {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Every stored city is scanned, so the cost grows with the table; the name check ignores
        // case, so "Riga" and "RIGA" count as the same name.
        for (City c : em.getAll(City.class)) {
            // A match with the city's own id is not a conflict, so re-saving an existing city
            // without renaming it passes.
            if (StringUtils.equalsIgnoreCase(c.getName(), city.value().getName())
                && !city.value().getId().equals(c.getId())) {
                throw DisplayableException.error(RestoServerErrors.Delivery_city_with_same_name_already_exist);
            }
        }
        // Reached only when no other city has the same name; the submitted value is merged into
        // storage.
        em.mergeSaveOrUpdate(city.value());
    }

    /**
     * Заставляет принудительно экспортировать города на iikoNet.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static void forceCitiesExportToIikoNet() {
        CityExporterClient exporter = RestoServiceLocator.get(CityExporterClient.class);
        exporter.doExchange();
    }

}
