/*
 * Converts a bundle of discount periods, discount types and discount cards between their external
 * transfer form and the internal persisted entities. On import, toInternal turns each list into
 * one ImportCollection carrying its own merge flag. importDiscounts then validates uninitialized
 * entities, runs doImport on every collection and saves, all through one shared
 * ImportResolvingStrategy. On export, toExternal reads the entities from EntityManager and fills
 * the three lists. The merge flags stay null until the data or the three-argument toInternal sets
 * them.
 */
package resto.transfer.discount;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.LocalizableNamePersistedEntity;
import resto.front.card.DiscountCard;
import resto.front.card.DiscountCardType;
import resto.front.order.discount.DiscountPeriod;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.flyer.FlyerDiscountType;
import resto.transfer.ClientInfo;
import resto.transfer.ExportContext;
import resto.transfer.ImportCollection;
import resto.transfer.ImportResolvingStrategy;
import resto.utils.log4j.RestoLogger;

@DataClass
public class ExternalDiscountInfo {
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Discount Period

    private Boolean mergePeriods;
    /**
     * The mergePeriods flag above becomes the merge flag of the DiscountPeriod collection. Each of
     * the three lists is final and filled in place by toExternal, then read back by toInternal.
     */
    private final List<ExternalDiscountPeriod> periods = Lists.newArrayList();

    // Discount Type

    private Boolean mergeDiscounts;
    private final List<ExternalDiscount> discounts = Lists.newArrayList();

    // Discount Cards

    private Boolean mergeDiscountCards;
    private final List<ExternalDiscountCard> discountCards = Lists.newArrayList();

    // Helpers

    public static List<ImportCollection<? extends LocalizableNamePersistedEntity>> toInternal(ExternalDiscountInfo discountInfo,
                                                                                              ImportResolvingStrategy resolvingStrategy, boolean merge) {
        // With no input there are no collections, so an import based on this result changes
        // nothing.
        if (discountInfo == null)
            return Lists.newArrayList();

        // дополняем незаданные значения merge для каждой коллекции.
        if (discountInfo.mergePeriods == null) {
            // Only flags missing from the data take the caller's value. An explicit false in the
            // data stays false even when merge is true.
            discountInfo.mergePeriods = merge;
        }

        if (discountInfo.mergeDiscountCards == null) {
            discountInfo.mergeDiscountCards = merge;
        }

        if (discountInfo.mergeDiscounts == null) {
            discountInfo.mergeDiscounts = merge;
        }

        // At this point all three flags are non-null. The two-argument overload unboxes
        // mergeDiscounts and would fail on null.
        return toInternal(discountInfo, resolvingStrategy);
    }

    public static List<ImportCollection<? extends LocalizableNamePersistedEntity>> toInternal(ExternalDiscountInfo discountInfo,
                                                                                              ImportResolvingStrategy resolvingStrategy) {
        if (discountInfo == null)
            return Lists.newArrayList();

        // Collections are added as periods, then discount types, then cards, and importDiscounts
        // imports them in that order.
        List<ImportCollection<? extends LocalizableNamePersistedEntity>> collections = Lists.newArrayList();

        // Discount Period
        List<DiscountPeriod> periodUpdateList = Lists.newArrayList();
        for (ExternalDiscountPeriod item : discountInfo.periods) {
            periodUpdateList.add(ExternalDiscountPeriod.toInternal(item, resolvingStrategy));
        }
        collections.add(new ImportCollection<DiscountPeriod>(DiscountPeriod.class, periodUpdateList, discountInfo.mergePeriods));

        // Discounts Type
        Set<String> tmpDiscountWithCards = null;
        List<DiscountType> typesUpdateList = Lists.newArrayList();
        for (ExternalDiscount item : discountInfo.discounts) {
            // New discounts get defaults that depend on whether any card references them. The set
            // of referenced discount ids is built only once, and only when the first new discount
            // appears. Example: cards with discount ids A, A and B give the set {A, B}, so a new
            // discount A gets setDefaultValues(true) and a new discount C gets false.
            if (item.isNew(resolvingStrategy)) {
                if (tmpDiscountWithCards == null) {
                    tmpDiscountWithCards = new HashSet<String>();
                    for (ExternalDiscountCard card : discountInfo.discountCards) {
                        tmpDiscountWithCards.add(card.getDiscountId());
                    }
                }
                item.setDefaultValues(tmpDiscountWithCards.contains(item.getDiscountId()));
            }
            typesUpdateList.add(ExternalDiscount.toInternal(item, resolvingStrategy, true));
        }

        // When discount types are replaced rather than merged for a coffee-house client, every
        // non-deleted FlyerDiscountType is added to the same DiscountType collection, so flyer
        // types are part of the full replacement list.
        if (!discountInfo.mergeDiscounts && resolvingStrategy.getClientInfo().isCoffeHouseClient()) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            typesUpdateList.addAll(em.getAllNotDeletedCopy(FlyerDiscountType.class));
        }
        collections.add(new ImportCollection<DiscountType>(DiscountType.class, typesUpdateList, discountInfo.mergeDiscounts));

        // Discount Cards
        List<DiscountCard> cardsUpdateList = new ArrayList<>();
        for (ExternalDiscountCard item : discountInfo.discountCards) {
            cardsUpdateList.add(ExternalDiscountCard.toInternal(item, resolvingStrategy));
        }
        collections.add(new ImportCollection<DiscountCard>(DiscountCard.class, cardsUpdateList, discountInfo.mergeDiscountCards));

        return collections;
    }

    /**
     * Fill and save discountInfo
     */
    public static void importDiscounts(ExternalDiscountInfo discountInfo) {
        // The strategy is always built for a coffee-house client, so the flyer branch in
        // toInternal depends only on mergeDiscounts. Merge flags missing from the data default to
        // merging.
        ImportResolvingStrategy resolvingStrategy = ImportResolvingStrategy.newInstance(ClientInfo.createCoffeHouseClient());
        List<ImportCollection<? extends LocalizableNamePersistedEntity>> imports = toInternal(discountInfo, resolvingStrategy, true);
        // Validation runs after every entity has been converted and before any collection is
        // imported. Saving happens once, after all imports.
        resolvingStrategy.validateUninitializedEntities();
        for (ImportCollection<? extends LocalizableNamePersistedEntity> item : imports) {
            item.doImport(resolvingStrategy);
        }
        resolvingStrategy.saveEntities();
    }

    /**
     * @return Все периоды, типы скидок, дисконтные карты
     */
    @NotNull
    public static ExternalDiscountInfo toExternal(@NotNull ExportContext mapping) {
        ExternalDiscountInfo discountInfo = new ExternalDiscountInfo();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // периоды действия скидок
        for (DiscountPeriod item : em.getAll(DiscountPeriod.class)) {
            discountInfo.periods.add(ExternalDiscountPeriod.toExternal(item, mapping));
        }

        // Скидочные карты
        for (DiscountCard item : em.getAllNotDeletedCopy(DiscountCard.class)) {
            discountInfo.discountCards.add(ExternalDiscountCard.toExternal(item, mapping));
        }

        // all discounts
        for (DiscountCardType item : em.getAll(DiscountCardType.class)) {
            // Discounts are exported only from DiscountCardType entities, and card types for which
            // ExternalDiscount.toExternal returns null are left out.
            ExternalDiscount ed = ExternalDiscount.toExternal(item, mapping);
            if (ed != null) {
                discountInfo.discounts.add(ed);
            }
        }

        return discountInfo;
    }

    // Accessors

    public List<ExternalDiscountCard> getDiscountCards() {
        // The getters return the live lists rather than copies, so a caller's additions take part
        // in the next toInternal.
        return discountCards;
    }

    public List<ExternalDiscount> getDiscounts() {
        return discounts;
    }

    public List<ExternalDiscountPeriod> getPeriods() {
        return periods;
    }

}
