/*
 * Gives an entity five optional local-tax slots, each a LocalTaxInfo, and static helpers that
 * handle all five the same way. The copy and add helpers write into the first holder slot by slot
 * through LocalTaxInfo.sum. The total helpers gather values from the non-null slots and fold them
 * with a nullable BigDecimal aggregator. Validate checks each present slot against the matching
 * local-tax setting of the corporation singleton. Every helper walks the slots in order 1 to 5,
 * and slot n is always paired with slot n of the other holder or with setting n.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.Aggregators;
import resto.validate.ValidationInfo;

public interface WithLocalTaxInfo {

    @Nullable
    LocalTaxInfo getLocalTaxInfo1();

    void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo1);

    @Nullable
    LocalTaxInfo getLocalTaxInfo2();

    void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo2);

    @Nullable
    LocalTaxInfo getLocalTaxInfo3();

    void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo3);

    @Nullable
    LocalTaxInfo getLocalTaxInfo4();

    void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo4);

    @Nullable
    LocalTaxInfo getLocalTaxInfo5();

    void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo5);

    /**
     * Checks slots 1 to 5 and stops at the first non-null one; a holder with all five slots null
     * gives false.
     */
    static boolean hasAnyNotNullInfo(@NotNull WithLocalTaxInfo withLocalTaxInfo) {
        return withLocalTaxInfo.getLocalTaxInfo1() != null ||
               withLocalTaxInfo.getLocalTaxInfo2() != null ||
               withLocalTaxInfo.getLocalTaxInfo3() != null ||
               withLocalTaxInfo.getLocalTaxInfo4() != null ||
               withLocalTaxInfo.getLocalTaxInfo5() != null;
    }

    /**
     * Replaces every slot of first from second. Null is passed to LocalTaxInfo.sum in place of
     * first's current value, so what first held before is not combined in, unlike
     * addSecondToFirst. All five setters run even when second's slot is null.
     */
    static void copySecondToFirst(@NotNull WithLocalTaxInfo first, @NotNull WithLocalTaxInfo second, boolean invert) {
        first.setLocalTaxInfo1(LocalTaxInfo.sum(null, second.getLocalTaxInfo1(), invert, "localTaxInfo1", first, second));
        first.setLocalTaxInfo2(LocalTaxInfo.sum(null, second.getLocalTaxInfo2(), invert, "localTaxInfo2", first, second));
        first.setLocalTaxInfo3(LocalTaxInfo.sum(null, second.getLocalTaxInfo3(), invert, "localTaxInfo3", first, second));
        first.setLocalTaxInfo4(LocalTaxInfo.sum(null, second.getLocalTaxInfo4(), invert, "localTaxInfo4", first, second));
        first.setLocalTaxInfo5(LocalTaxInfo.sum(null, second.getLocalTaxInfo5(), invert, "localTaxInfo5", first, second));
    }

    /**
     * Works like copySecondToFirst, except that first's current slot value is the left operand, so
     * each slot of first becomes LocalTaxInfo.sum of its own value and second's value. Only first
     * is mutated; second is only read.
     */
    static void addSecondToFirst(@NotNull WithLocalTaxInfo first, @NotNull WithLocalTaxInfo second, boolean invert) {
        first.setLocalTaxInfo1(LocalTaxInfo.sum(first.getLocalTaxInfo1(), second.getLocalTaxInfo1(), invert, "localTaxInfo1", first, second));
        first.setLocalTaxInfo2(LocalTaxInfo.sum(first.getLocalTaxInfo2(), second.getLocalTaxInfo2(), invert, "localTaxInfo2", first, second));
        first.setLocalTaxInfo3(LocalTaxInfo.sum(first.getLocalTaxInfo3(), second.getLocalTaxInfo3(), invert, "localTaxInfo3", first, second));
        first.setLocalTaxInfo4(LocalTaxInfo.sum(first.getLocalTaxInfo4(), second.getLocalTaxInfo4(), invert, "localTaxInfo4", first, second));
        first.setLocalTaxInfo5(LocalTaxInfo.sum(first.getLocalTaxInfo5(), second.getLocalTaxInfo5(), invert, "localTaxInfo5", first, second));
    }

    // сумма всех налогов внутри cекций (т.е. общая сумма НДС по докуменнту)
    static @NotNull BigDecimal getTotalVatSum(@NotNull WithLocalTaxInfo withLocalTaxInfo) {
        // Only present slots add an entry, so the list holds zero to five VAT sums; with slots 1
        // and 3 holding VAT sums 10 and 5, the aggregator receives [10, 5].
        List<BigDecimal> values = new ArrayList<>();
        if (withLocalTaxInfo.getLocalTaxInfo1() != null) {
            values.add(withLocalTaxInfo.getLocalTaxInfo1().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo2() != null) {
            values.add(withLocalTaxInfo.getLocalTaxInfo2().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo3() != null) {
            values.add(withLocalTaxInfo.getLocalTaxInfo3().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo4() != null) {
            values.add(withLocalTaxInfo.getLocalTaxInfo4().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo5() != null) {
            values.add(withLocalTaxInfo.getLocalTaxInfo5().getVatSum());
        }

        BigDecimal total = Aggregators.SUM_BIG_DECIMAL_NULLABLE.aggregate(values);
        // The aggregator's result may be null, and it is turned into zero so callers always get a
        // number.
        return (total != null) ? total : BigDecimal.ZERO;
    }


    // общая сумма документа с учетом всех налогов
    static @NotNull BigDecimal getTotalSumWithVat(@NotNull WithLocalTaxInfo withLocalTaxInfo) {
        // Each present slot adds two entries, its sum and then its VAT sum, so the amount and its
        // tax both count toward the total; a slot with sum 100 and VAT sum 20 adds [100, 20].
        List<BigDecimal> values = new ArrayList<>();
        if (withLocalTaxInfo.getLocalTaxInfo1() != null) {
            values.add(withLocalTaxInfo.getLocalTaxInfo1().getSum());
            values.add(withLocalTaxInfo.getLocalTaxInfo1().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo2() != null) {
            values.add(withLocalTaxInfo.getLocalTaxInfo2().getSum());
            values.add(withLocalTaxInfo.getLocalTaxInfo2().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo3() != null) {
            values.add(withLocalTaxInfo.getLocalTaxInfo3().getSum());
            values.add(withLocalTaxInfo.getLocalTaxInfo3().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo4() != null) {
            values.add(withLocalTaxInfo.getLocalTaxInfo4().getSum());
            values.add(withLocalTaxInfo.getLocalTaxInfo4().getVatSum());
        }
        if (withLocalTaxInfo.getLocalTaxInfo5() != null) {
            values.add(withLocalTaxInfo.getLocalTaxInfo5().getSum());
            values.add(withLocalTaxInfo.getLocalTaxInfo5().getVatSum());
        }

        BigDecimal total = Aggregators.SUM_BIG_DECIMAL_NULLABLE.aggregate(values);
        return (total != null) ? total : BigDecimal.ZERO;
    }

    static void validate(@NotNull ValidationInfo info, @NotNull String errorPrefix, @NotNull WithLocalTaxInfo withLocalTaxInfo) {
        // The corporation singleton is looked up on every call, even when no slot is set, so it
        // must be reachable through the service locator whenever validation runs.
        Corporation corporation = RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);

        // Empty slots are skipped; a present slot n validates itself against getLocalTaxN of the
        // corporation settings and receives info, the prefix and its slot name.
        if (withLocalTaxInfo.getLocalTaxInfo1() != null) {
            withLocalTaxInfo.getLocalTaxInfo1().validate(info, errorPrefix, "localTaxInfo1", corporation.getLocalTaxSettings().getLocalTax1());
        }
        if (withLocalTaxInfo.getLocalTaxInfo2() != null) {
            withLocalTaxInfo.getLocalTaxInfo2().validate(info, errorPrefix, "localTaxInfo2", corporation.getLocalTaxSettings().getLocalTax2());
        }
        if (withLocalTaxInfo.getLocalTaxInfo3() != null) {
            withLocalTaxInfo.getLocalTaxInfo3().validate(info, errorPrefix, "localTaxInfo3", corporation.getLocalTaxSettings().getLocalTax3());
        }
        if (withLocalTaxInfo.getLocalTaxInfo4() != null) {
            withLocalTaxInfo.getLocalTaxInfo4().validate(info, errorPrefix, "localTaxInfo4", corporation.getLocalTaxSettings().getLocalTax4());
        }
        if (withLocalTaxInfo.getLocalTaxInfo5() != null) {
            withLocalTaxInfo.getLocalTaxInfo5().validate(info, errorPrefix, "localTaxInfo5", corporation.getLocalTaxSettings().getLocalTax5());
        }
    }

    /**
     * A static helper, not an override of Object.equals: it compares the slots pairwise with
     * LocalTaxInfo.equals and returns false at the first mismatch.
     */
    static boolean equals(@NotNull WithLocalTaxInfo first, @NotNull WithLocalTaxInfo second) {
        return LocalTaxInfo.equals(first.getLocalTaxInfo1(), second.getLocalTaxInfo1()) &&
               LocalTaxInfo.equals(first.getLocalTaxInfo2(), second.getLocalTaxInfo2()) &&
               LocalTaxInfo.equals(first.getLocalTaxInfo3(), second.getLocalTaxInfo3()) &&
               LocalTaxInfo.equals(first.getLocalTaxInfo4(), second.getLocalTaxInfo4()) &&
               LocalTaxInfo.equals(first.getLocalTaxInfo5(), second.getLocalTaxInfo5());
    }
}
