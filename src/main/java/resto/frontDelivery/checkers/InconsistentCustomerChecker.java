/*
 * Checks a delivery customer DTO for values that are too long or that point at missing reference
 * data, and reports what it finds in one CheckerResult. isInconsistent runs the field-length
 * checks first, then the empty-name check, the marketing-source and discount-card lookups, and
 * finally the street and region checks for each address, so messages appear in that order.
 * User-facing and system texts are collected in two parallel StringBuilders that the helper
 * checkers append to directly. Each street check instead returns its own CheckerResult, which is
 * added as a separate problem.
 */
package resto.frontDelivery.checkers;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.card.DiscountCardType;
import resto.front.reserve.Region;
import resto.frontDelivery.dto.customer.AddressDto;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.customer.CustomerEmailDto;
import resto.frontDelivery.dto.customer.CustomerPhoneDto;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

import static resto.frontDelivery.checkers.CheckerUtils.appendLine;
import static resto.frontDelivery.checkers.CheckerUtils.checkStringLength;

/**
 * Проверка на неконсистентность данных заказчика из БД
 * Смотрим незаполненность полей, отсутствие ссылок на сущности на которые должны бы ссылаться
 * Ссылаемые сущности: {@link DiscountCardType}, {@link MarketingSource}, {@link Street}, {@link Region}
 */
public class InconsistentCustomerChecker {
    @NotNull
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Used to look up DiscountCardType and Region by id; a null result from get is what marks a
     * reference as missing.
     */
    @NotNull
    private final EntityManager entityManager;
    /**
     * Called for each address's street; it builds and logs its own result rather than writing into
     * this class's builders.
     */
    @NotNull
    private final InconsistentStreetChecker streetChecker;
    @NotNull
    private final InconsistentMarketingSourceChecker marketingSourceChecker;

    public InconsistentCustomerChecker(@NotNull EntityManager entityManager,
                                       @NotNull InconsistentStreetChecker inconsistentStreetChecker,
                                       @NotNull InconsistentMarketingSourceChecker marketingSourceChecker) {
        this.entityManager = entityManager;
        this.streetChecker = inconsistentStreetChecker;
        this.marketingSourceChecker = marketingSourceChecker;
    }

    /**
     * Метод для проверки данных заказчика на неконсистентость
     * @param customer Данные заказчика
     */
    @NotNull
    public CheckerResult isInconsistent(@NotNull CustomerDto customer) {
        // Both builders are shared by every check below, and at the end the user text alone
        // decides whether the aggregate problem is recorded.
        StringBuilder userMessage = new StringBuilder();
        StringBuilder systemMessage = new StringBuilder();
        final CheckerResult result = new CheckerResult();

        // Length checks run first, so their lines come before the reference errors in both
        // messages.
        checkCustomerFieldsLength(userMessage, systemMessage, customer);
        // StringUtils.isEmpty treats both null and "" as missing, but a name made only of spaces
        // passes.
        if (StringUtils.isEmpty(customer.getCustomerName())) {
            appendLine(systemMessage, String.format("Customer: customer name is empty. Customer id %s", customer.getCustomerId()));
            appendLine(userMessage, LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderNotSpecifyNameOfClient));
        }
        // Проверка источника рекламы
        marketingSourceChecker.checkMarketingSource(customer.getMarketingSource(), userMessage, systemMessage);

        // Проверка типа дисконтной карты
        if (customer.getDiscountCardType() != null && entityManager.get(DiscountCardType.class, customer.getDiscountCardType().getId()) == null) {
            // Reached only when a card type is attached and its id resolves to nothing; a customer
            // without a card type is not checked.
            appendLine(systemMessage, String.format("Customer: cannot get discountCardType with id %s, name %s", customer.getDiscountCardType().getId(), customer.getDiscountCardType().getName()));
            appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderThereIsNoDiscount), customer.getDiscountCardType().getName()));
        }

        // Проверка адресов доставки заказчика
        for (AddressDto address : customer.getAddresses()) {
            // проверяем улицу адреса
            CheckerResult streetProblem = streetChecker.isInconsistent(address.getStreet(), false);
            // A street problem is added to the result on its own, not merged into this method's
            // builders, so one customer can yield several problems: one per bad street plus one
            // aggregate.
            if (streetProblem.hasError()) {
                result.addProblem(streetProblem.getSystemMessage(), streetProblem.getUserMessage());
            }

            // проверяем регион адреса
            if (address.getRegionId() != null && entityManager.get(Region.class, address.getRegionId()) == null) {
                // Reached only for a non-null region id that does not resolve; addresses with no
                // region skip this check, and the name shown comes from the DTO because the entity
                // is absent.
                appendLine(systemMessage, String.format("Customer Address: cannot get Region with id %s, name %s", address.getRegionId(), address.getRegionName()));
                appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderNoDeliveryArea), address.getRegionName()));
            }
        }

        // Whether there is a problem is decided by the user text alone; when no check wrote to it,
        // the result carries only the street problems added above.
        if (userMessage.length() > 0) {
            result.addProblem(systemMessage.toString(), userMessage.toString());
            // Only the aggregated system text is logged here; street problems were already logged
            // by the street checker.
            LOG.warn(systemMessage.toString());
        }
        return result;
    }

    /**
     * Проверка полей заказчика на превышение длины значения
     * @param userMessage текст сообщения для пользователя
     * @param systemMessage текст сообщения для нас
     */
    private static void checkCustomerFieldsLength(@NotNull StringBuilder userMessage, @NotNull StringBuilder systemMessage, @NotNull CustomerDto customer) {
        // Each call hands checkStringLength a field label, the value and the maximum allowed
        // length, together with the shared builders.
        checkStringLength(userMessage, systemMessage, "customerCardNumber", customer.getCustomerCardNumber(), 60);
        checkStringLength(userMessage, systemMessage, "comment", customer.getCustomerComment(), 500);
        checkStringLength(userMessage, systemMessage, "name", customer.getCustomerName(), 60);
        checkStringLength(userMessage, systemMessage, "nick", customer.getCustomerNick(), 60);
        checkStringLength(userMessage, systemMessage, "surname", customer.getCustomerSurname(), 60);
        if (customer.getBlackListInfo() != null) {
            checkStringLength(userMessage, systemMessage, "blackListReason", customer.getBlackListInfo().getBlackListReason(), 500);
        }
        for (CustomerPhoneDto phoneDto : customer.getPhones()) {
            checkStringLength(userMessage, systemMessage, "phoneNumber", phoneDto.getPhoneNumber(), 40);
            checkStringLength(userMessage, systemMessage, "phoneNumberComment", phoneDto.getComment(), 255);
        }
        for (CustomerEmailDto emailDto : customer.getEmails()) {
            checkStringLength(userMessage, systemMessage, "emailAddress", emailDto.getEmail(), 60);
            checkStringLength(userMessage, systemMessage, "emailAddressComment", emailDto.getComment(), 255);
        }
        // The flat and house limits depend on the regional feature: with UAE_ADDRESSING_SYSTEM
        // enabled a flat may have 100 and a house 500 characters, otherwise both are limited to
        // 10, so a flat value "12A-Tower-3" (11 characters) is within its limit only with the
        // feature on.
        final int maxFlatLength = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM) ? 100 : 10;
        final int maxHouseLength = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM) ? 500 : 10;
        for (AddressDto address : customer.getAddresses()) {
            checkStringLength(userMessage, systemMessage, "regionName", address.getRegionName(), 255);
            checkStringLength(userMessage, systemMessage, "additionalInfo", address.getAdditionalInfo(), 500);
            checkStringLength(userMessage, systemMessage, "building", address.getBuilding(), 10);
            checkStringLength(userMessage, systemMessage, "flat", address.getFlat(), maxFlatLength);
            checkStringLength(userMessage, systemMessage, "house", address.getHouse(), maxHouseLength);
            checkStringLength(userMessage, systemMessage, "entrance", address.getEntrance(), 10);
            checkStringLength(userMessage, systemMessage, "floor", address.getFloor(), 10);
            checkStringLength(userMessage, systemMessage, "doorphone", address.getDoorphone(), 10);
        }
    }
}
