/*
 * Imports discount cards from CSV rows keyed by card number. It gives the base importer the row
 * key, the existing cards and newly built cards, and DiscountCardFormat columns then write the
 * other values. The class is also its own assistant: it caches discount card types by name and
 * price categories by code on first use, so the columns can resolve references. It can also mark
 * every existing card deleted.
 */
package resto.transfer.csv.crm;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.pricing.ClientPriceCategory;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.front.card.Card;
import resto.front.card.DiscountCard;
import resto.front.card.DiscountCardType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.AbstractImporter;
import resto.transfer.csv.Field;
import resto.utils.log4j.RestoLogger;

public class DiscountCardImporter extends AbstractImporter<DiscountCard, String, DiscountCardImporter> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Локализованные названия по категориям изменяемых полей. */
    public static final Map<String, String> CATEGORIES = new HashMap<>();

    static {
        // Maps the category key returned by DISCOUNT and PRICE_CATEGORY to its display label;
        // getParameters exposes it.
        CATEGORIES.put(DiscountCardFormat.DISCOUNT_OR_PRICE_CATEGORY, LocalizationUtil.getMessage(RestoServerResources.LoadDiscountOrPriceCategory));

    }

    /** Индексированные по своим названиям типы скидочных карт. */
    private Map<String, DiscountCardType> discountCardTypes;

    /** Индексированные по своему коду ценовые категории. */
    private Map<String, ClientPriceCategory> priceCategories;

    public DiscountCardImporter() {
        // Takes the entity manager from the service locator; the protected constructor lets a
        // caller pass one directly.
        this(RestoServiceLocator.get(EntityManager.class));
    }

    protected DiscountCardImporter(@NotNull EntityManager entityManager) {
        // The lambda takes an existing card's slip as its key, to compare with the NUMBER value
        // that getKey reads from a row.
        super(
                DiscountCard.class,
                Arrays.asList(DiscountCardFormat.values()),
                discountCard -> discountCard.getCard().getSlip(),
                LocalizationUtil.getMessage(RestoServerResources.DiscountCards),
                LocalizationUtil.getMessage(RestoServerResources.ImportsRegisteredLoyaltyCards),
                "cards",
                entityManager
        );
    }

    @Override
    protected String getKey(Map<Field, String> fieldValues) {
        // Returns null when the row map has no NUMBER entry.
        return fieldValues.get(DiscountCardFormat.NUMBER);
    }

    @Override
    protected DiscountCard createNewEntity(String key, Map<Field, String> fieldValues) {
        // A new card gets a fresh Guid and a Card built from the number; the owner name, type and
        // price category come from the other columns.
        return new DiscountCard(Guid.next(), new Card(key));
    }

    @Override
    @NotNull
    protected Iterable<DiscountCard> getExistingEntities() {
        // Returns copies of every DiscountCard, deleted ones too, so an imported card revives its deleted match.
        return getEntityManager().getAllCopy(DiscountCard.class);
    }

    @Override
    protected DiscountCardImporter getAssistant() {
        // Because the importer is its own assistant, the DISCOUNT and PRICE_CATEGORY columns call
        // the lookups below on this instance.
        return this;
    }

    public DiscountCardType getDiscountCardType(String name) {
        // Built on the first call and reused; types added later are not seen by this instance.
        if (discountCardTypes == null) {
            try {
                // Индексируем неудалённые типы карт по названию; дубликаты названий дают IllegalArgumentException.
                discountCardTypes = Maps.uniqueIndex(getEntityManager().getAllNotDeletedCopy(DiscountCardType.class),
                        LocalizableNamePersistedEntity.FUNCTION_NAME);
            } catch (IllegalArgumentException iae) {
                // The cache stays null when this throws, so each later lookup rebuilds it and
                // fails the same way.
                throw RestoException.wrap(iae).format("Active discount card types with duplicated names found");
            }
        }

        // The lookup is case-sensitive: with a type named "Gold", the value "gold" returns null
        // and triggers the error below.
        DiscountCardType cardType = discountCardTypes.get(name);

        // Неизвестный тип карты прерывает импорт.
        if (cardType == null) throw RestoException.format("Discount card type not found: %s", name);

        return cardType;
    }

    public ClientPriceCategory getPriceCategory(String priceCategoryCode) {
        // Uses the same lazy caching as the type lookup, indexed by code instead of name.
        if (priceCategories == null) {
            try {
                // Индексируем неудалённые ценовые категории по коду; дубликаты кодов дают IllegalArgumentException.
                priceCategories = Maps.uniqueIndex(getEntityManager().getAllNotDeletedCopy(ClientPriceCategory.class),
                        ClientPriceCategory::getCode);
            } catch (IllegalArgumentException iae) {
                throw RestoException.wrap(iae).format("Price categories with duplicated codes found");
            }
        }

        // A null code finds nothing, because ImmutableMap.get returns null for a null key, which
        // leads to the not-found error.
        ClientPriceCategory priceCategory = priceCategories.get(priceCategoryCode);

        // Неизвестная ценовая категория прерывает импорт.
        if (priceCategory == null) throw RestoException.format("Price category not found: %s", priceCategoryCode);

        return priceCategory;
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }

    @Override
    public void clearExisting() {
        // Every existing card is marked, not only those listed in the file.
        Iterable<DiscountCard> entities = getEntityManager().getAllNotDeletedCopy(DiscountCard.class);

        for (DiscountCard entity : entities) {
            // Cards are flagged as deleted rather than removed.
            entity.markDeleted();
        }

        // Iterables.size walks the iterable a second time, so the count covers every card that was
        // marked.
        LOG.info(String.format("Deleted %d active cards (marked as deleted)", Iterables.size(entities)));
    }

    @Override
    public Map<String, String> getParameters() {
        // Returns a read-only view, so callers cannot change the shared static map through it.
        return Collections.unmodifiableMap(CATEGORIES);
    }
}
