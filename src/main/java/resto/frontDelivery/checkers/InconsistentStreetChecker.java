/*
 * Validates a street DTO and returns its own CheckerResult: it flags an empty name, an over-long
 * name and a city id that no longer resolves. Messages are gathered in local user and system
 * builders and turned into a single problem only if the user text is non-empty. The system text is
 * logged here.
 */
package resto.frontDelivery.checkers;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.front.address.City;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;
import resto.frontDelivery.dto.street.StreetDto;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

import static resto.frontDelivery.checkers.CheckerUtils.appendLine;
import static resto.frontDelivery.checkers.CheckerUtils.checkStringLength;

/**
 * Проверка улицы
 * Проверяем наличие ссылки на город, наличие названия, длину названия
 */
public class InconsistentStreetChecker {

    @NotNull
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Resolves city ids; tryGetCityById returning null means the city does not exist.
     */
    @NotNull
    private final CityDao cityDao;
    @NotNull
    private final StreetDao streetDao;

    public InconsistentStreetChecker(@NotNull CityDao cityDao,
                                     @NotNull StreetDao streetDao) {
        this.cityDao = cityDao;
        this.streetDao = streetDao;
    }

    /**
     * Метод для проверки улицы на неконсистентость
     * @param street улица, которую надо проверить
     */
    @NotNull
    public CheckerResult isInconsistent(@NotNull StreetDto street, boolean checkIsDeleted) {
        StringBuilder userMessage = new StringBuilder();
        StringBuilder systemMessage = new StringBuilder();
        final CheckerResult result = new CheckerResult();

        // Null and "" both count as empty; the length check below still runs on the same value.
        if (StringUtils.isEmpty(street.getStreetName())) {
            appendLine(systemMessage, String.format("Street: street name is empty. Street id %s", street.getStreetId()));
            appendLine(userMessage, LocalizationUtil.getMessage(RestoServerErrors.NotSpecifiedNameOfStreet));
        }
        checkStringLength(userMessage, systemMessage, "street", street.getStreetName(), 255);
        // A street with no city id is accepted; only a set id that does not resolve is reported,
        // using the city name carried by the DTO.
        if (street.getCityId() != null) {
            City streetCity = cityDao.tryGetCityById(street.getCityId());
            if (streetCity == null) {
                appendLine(systemMessage, String.format("Street: street city with id %s doesnt exists", street.getCityId()));
                appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerResources.City_Not_Found_In_Call_Center), street.getCityName()));
            }
        }
        // With no user text, the result is returned without any problem added.
        if (userMessage.length() > 0) {
            result.addProblem(systemMessage.toString(), userMessage.toString());
            LOG.warn(systemMessage.toString());
        }
        return result;
    }

}
