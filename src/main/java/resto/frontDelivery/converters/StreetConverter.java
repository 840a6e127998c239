/*
 * Converts streets to StreetDto for sending and applies incoming StreetDto data to stored streets.
 * It creates a street when its id is unknown and updates the stored one otherwise.
 */
package resto.frontDelivery.converters;

import org.jetbrains.annotations.NotNull;

import resto.front.address.City;
import resto.front.address.Street;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;
import resto.frontDelivery.dto.street.StreetDto;

public class StreetConverter {

    @NotNull
    private final StreetDao streetDao;
    @NotNull
    private final CityDao cityDao;

    public StreetConverter(@NotNull StreetDao streetDao, @NotNull CityDao cityDao) {
        this.streetDao = streetDao;
        this.cityDao = cityDao;
    }

    @NotNull
    public static StreetDto convert(@NotNull Street street) {
        return new StreetDto(street.getId(), street.getName(), street.getCity().getId(),
                street.getCity().getName(), street.isDeleted());
    }

    public void createOrUpdateStreet(@NotNull StreetDto streetDto) {
        Street street = streetDao.getStreetByIdNullable(streetDto.getStreetId());
        if (street == null) {
            // When the DTO carries no city id, the new street is attached to the default city
            // rather than left without one.
            City city = streetDto.getCityId() == null ?
                    cityDao.getDefaultCity() : cityDao.getCityById(streetDto.getCityId());
            street = new Street(streetDto.getStreetId(), streetDto.getStreetName(), city, streetDto.isDeleted());
            streetDao.saveOrUpdateStreet(street);
        } else {
            // Only the name and deleted flag are copied onto an existing street. Its city is kept
            // even if the DTO names another one.
            street.setName(streetDto.getStreetName());
            street.setDeleted(streetDto.isDeleted());
            streetDao.mergeStreet(street);
        }
    }
}
