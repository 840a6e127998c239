/*
 * Checks that a marketing source attached to an order or customer still exists in the database,
 * writing any finding into message builders owned by the caller; it neither logs nor builds a
 * result itself, so the caller decides whether the lines become a problem.
 */
package resto.frontDelivery.checkers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntityManager;
import resto.front.marketing.MarketingSource;
import resto.frontDelivery.dto.marketing.MarketingSourceDto;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

import static resto.frontDelivery.checkers.CheckerUtils.appendLine;

/**
 * Проверка источника рекламы
 * Проверяем ссылку источника рекламы на корректность
 */
public class InconsistentMarketingSourceChecker {

    @NotNull
    private final EntityManager entityManager;

    public InconsistentMarketingSourceChecker(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Метод для проверки источника рекламы на неконсистентость
     * @param source источник рекламы, который надо проверить
     * @param userMessage текст сообщения для пользователя
     * @param systemMessage текст сообщения для нас
     */
    public void checkMarketingSource(@Nullable MarketingSourceDto source, StringBuilder userMessage, StringBuilder systemMessage) {
        // A null source means none is set and is not an error.
        if (source != null) {
            final MarketingSource sourceObj = entityManager.get(MarketingSource.class, source.getId());
            // A null from the entity manager is what marks the id as missing; the name shown comes
            // from the DTO.
            if (sourceObj == null) {
                appendLine(systemMessage, String.format("DeliveryOrder: cannot get marketing source with id %s, name %s", source.getId(), source.getName()));
                appendLine(userMessage, String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderThereIsNoMarketingSource), source.getName()));
            }
        }
    }
}
