/*
 * Resolves a street from up to four optional criteria in a fixed order: external id first, then
 * internal id, then the city and street name pair. Only the first usable criterion is tried, and a
 * miss there returns null with no fallback to the later ones.
 */
package resto.front.address.service;

import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;

/**
 * Сервис для поиска улиц во внутренней БД
 *
 */
public class StreetSearcher {

    @NotNull
    private final StreetDao streetDao;
    @NotNull
    private final CityDao cityDao;

    public StreetSearcher(@NotNull StreetDao streetDao, @NotNull CityDao cityDao) {
        this.streetDao = streetDao;
        this.cityDao = cityDao;
    }

    /**
     * Выполняет поиск улицы по внешнему id, по id или по именам города и улицы.
     *
     * @return Найденную улицу или null.
     */
    @Nullable
    public Street searchStreet(@Nullable String classifierId,
                               @Nullable Guid id,
                               @Nullable String cityName,
                               @Nullable String streetName) {
        // A non-empty classifier id decides the result even when the other criteria are also set;
        // for example ("X", someId, "A", "B") queries only by "X".
        if (!Strings.isNullOrEmpty(classifierId)) {
            return streetDao.getStreetByExternalId(classifierId);
        } else if (id != null) {
            return streetDao.getStreetByIdNullable(id);
        } else if (!Strings.isNullOrEmpty(cityName) && !Strings.isNullOrEmpty(streetName)) {
            // Both names must be non-empty and are trimmed first, so " Main " is looked up as
            // "Main"; an unknown city ends the search with null.
            City city = cityDao.getByName(cityName.trim());
            if (city != null) {
                return streetDao.getByName(streetName.trim(), city);
            }
        }
        // Улица не найдена
        return null;
    }

}
