/*
 * Static helpers used when turning a client order request into the restaurant's own model.
 * shouldCreateStreetForSourceKey reads the DeliverySettings singleton and tells whether the
 * request source may create a street that could not be recognized. createStreet builds a Street
 * from the address text, but only under a city that already exists. canProcessDiscountCardType
 * decides whether a discount card type may be applied to the order. The methods share no state
 * apart from the static logger, and they can be called in any order.
 */
package resto.iikonet.orders;

import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntityManager;
import resto.db.PredefinedGuids;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.address.dao.CityDao;
import resto.front.card.DiscountCardType;
import resto.front.delivery.DeliverySettings;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для конвертации запроса от клиента (например, iikoNet) в нашу модель
 */
public class OrderRequestConverterService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Возможно ли создавать улицу при невозможности ее распознать
     * Проверяет указанный sourceKey на присутсвие в списке разрешенных для создания неизвестных улиц
     */
    public static boolean shouldCreateStreetForSourceKey(@NotNull EntityManager entityManager, @NotNull String sourceKey) {
        DeliverySettings deliverySettings = entityManager.getSingleton(DeliverySettings.class);
        // The match ignores case, so a source key of "Web" matches an allowed key of "web". An
        // empty allowed list always gives false.
        for (String key : deliverySettings.getSourceKeysAllowedToCreateUnknownStreets()) {
            if (StringUtils.equalsIgnoreCase(key, sourceKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Создание неопределиной улицы по данным, переданным в OrderRequest
     */
    @Nullable
    public static Street createStreet(@NotNull Address address, @NotNull CityDao cityDao) {
        // Both the city and the street must be non-empty. A value made only of spaces passes this
        // check and is trimmed to an empty string below.
        if (!Strings.isNullOrEmpty(address.getCity()) && !Strings.isNullOrEmpty(address.getStreet())) {
            // The city name is trimmed before lookup. If no city has that name, the method returns
            // null and no street is built.
            City city = cityDao.getByName(address.getCity().trim());
            if (city != null) {
                Street street = new Street(address.getStreet().trim(), city);
                LOG.info.format("JMS: Process new street, id: %s, name: %s, city: %s", street.getId(), street.getName(), city.getName());
                return street;
            }
        }
        return null;
    }

    
    /**
     * Проверяет тип дисконтной карты на возможность применения в заказе
     */
    public static boolean canProcessDiscountCardType(DiscountCardType discountCardType) {
        // The predefined iikoNet card type is always rejected, before any of its flags are looked
        // at.
        if (PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_NET.getId().equals(discountCardType.getId())) {
            return false;
        }
        // All of these must hold: the type is not deleted, is activated, has no period restriction
        // and is not automatic. It must also be either manual, or a card that can be applied by
        // card number. For example, a card type that is not manual and cannot be applied by card
        // number gives false.
        boolean canProcess = !discountCardType.isDeleted() && discountCardType.isActivated()
                && !discountCardType.isApplyOnlyInPeriod()
                && !discountCardType.isAutomatic()
                && (discountCardType.isManual() || (discountCardType.isCard() && discountCardType.getCanApplyByCardNumber()));
        return canProcess;
    }

}
