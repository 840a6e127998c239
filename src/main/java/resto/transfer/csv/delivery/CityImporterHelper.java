/*
 * Resolves city names from import rows to City entities through a case-insensitive map keyed by
 * upper-cased name, creating and persisting any city that is missing. The map is built from the
 * DAO on the first non-blank lookup and then kept for the helper's lifetime. Blank names never
 * touch the map and get the DAO's default city.
 */
package resto.transfer.csv.delivery;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.db.EntityManager;
import resto.front.address.City;
import resto.front.address.dao.CityDao;

public class CityImporterHelper {

    @NotNull
    private final CityDao cityDao;
    @NotNull
    private final EntityManager entityManager;

    /**
     * Stays null until the first non-blank getCity call, so a helper that only ever sees blank
     * names never loads the city list.
     */
    private Map<String, City> cities = null;    // Загрузим немножко позднее

    public CityImporterHelper(@NotNull CityDao cityDao, @NotNull EntityManager entityManager) {
        this.cityDao = cityDao;
        this.entityManager = entityManager;
    }

    @NotNull
    public City getCity(@Nullable String value) {
        if (StringUtils.hasText(value)) {
            if (cities == null) {
                loadCities();
            }
            // The lookup ignores case, so "paris" and "PARIS" resolve to the same stored City.
            City city = cities.get(value.toUpperCase());
            if (city == null) {
                city = createCity(value);
                // The new city is cached under its own upper-cased name, so later rows with the
                // same name in any case reuse it instead of creating a duplicate.
                cities.put(city.getName().toUpperCase(), city);
            }
            return city;
        } else {
            return cityDao.getDefaultCity();
        }
    }

    private City createCity(String name) {
        City city = new City(name);
        // Each new city is saved in its own transaction as soon as it is first seen.
        entityManager.runTransacted(() -> entityManager.mergeSaveOrUpdate(city));

        return city;
    }

    private void loadCities() {
        Collection<City> allCities = cityDao.getAllCities(-1);
        cities = new HashMap<>();
        for (City city : allCities) {
            cities.put(city.getName().toUpperCase(), city);
        }
    }

}
