/*
 * Read-only lookups of City entities through the EntityManager obtained from RestoServiceLocator.
 * Each call fetches the manager again, and apart from the id lookups each one scans all cities in
 * memory instead of querying.
 */
package resto.front.address.dao;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.address.City;

public class CityDao {
    /**
     * Получить все города с ревизией больше заданной
     * @return коллекция городов с ревизией больше заданной
     */
    @NotNull
    public Collection<City> getAllCities(int revision) {
        // Keeps only cities whose revision is strictly above the argument, so passing the last
        // seen revision returns just the newer ones: with revision 5, a city at 5 is skipped and
        // one at 6 is kept.
        Collection<City> cities = Lists.newArrayList();
        for(City city : RestoServiceLocator.get(EntityManager.class).getAll(City.class)) {
          if (city.getRevision() > revision)
            cities.add(city);
        }
        return cities;
    }

    /**
     * Условие: параметр не null
     * Результат: ненулевой - город с данным идентификатором
     * инварианты: - если не null параметр, результат !=null
     */
    @NotNull
    public City getCityById(@NotNull Guid id) {
        // Uses getStrict, unlike the plain get in tryGetCityById, to keep the non-null contract
        // stated above.
        return RestoServiceLocator.get(EntityManager.class).getStrict(City.class, id);
    }

  /**
   * Условие: параметр не null
   * Результат: город с данным идентификатором
   * инварианты: null - ничего не выбрали
   */
  @Nullable
  public City tryGetCityById(@NotNull Guid id) {
    return RestoServiceLocator.get(EntityManager.class).get(City.class, id);
  }

  /**
     * Условие: параметр не null
     * Результат: nullable - первый найденный город с заданным именем
     * инварианты:
     *  - результат безразличен к регистру
     */
    @Nullable
    public City getByName(@NotNull String name) {
        // Returns the first match in whatever order getAll yields, so when names differ only in
        // case, the winner depends on that order; a city with a null name never matches.
        for (City city : RestoServiceLocator.get(EntityManager.class).getAll(City.class))
            if (StringUtils.equalsIgnoreCase(name, city.getName()))
                return city;
        return null;
    }

    /**
     * Результат: ненулевой - город, являющийся городом по-умолчанию для заведения
     */
    @NotNull
    public City getDefaultCity() {
        // Reads the id from the current cafe's delivery settings and resolves it through
        // getCityById, which carries the non-null guarantee.
        Guid defaultCityId = CafeSetup.getCafe().getDeliverySettings().getDefaultCity();
        return getCityById(defaultCityId);
    }
}
