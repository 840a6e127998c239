/*
 * Holds up to five optional local taxes in fixed slots as one embedded data value, and checks that
 * the set is self-consistent. getAllNotNullLocalTaxes reads the slots back in slot order. validate
 * uses that list to gather the configured taxes and their ids, then checks each tax's included
 * taxes against them. Equality, hashing and toString all compare or print the five slots position
 * by position.
 */
package resto.back.localTax;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.Updatable;
import resto.localization.generated.RestoServerErrors;

@DataClassEntityField
public class LocalTaxSettings {

    /**
     * Each slot may be null, meaning not configured. The slots are independent, so a gap such as
     * slot 2 empty while slot 3 is set is allowed, and nothing here stops the same tax from
     * sitting in two slots.
     */
    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    @Nullable
    private LocalTax localTax1;

    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    @Nullable
    private LocalTax localTax2;

    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    @Nullable
    private LocalTax localTax3;

    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    @Nullable
    private LocalTax localTax4;

    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    @Nullable
    private LocalTax localTax5;

    /**
     * Leaves all five slots null, the same state as an empty settings value.
     */
    @ConstructorWithoutArgs
    public LocalTaxSettings() {

    }

    /**
     * Assigns the arguments to slots 1 to 5 in order; any of them may be null.
     */
    public LocalTaxSettings(@Nullable LocalTax localTax1,
                            @Nullable LocalTax localTax2,
                            @Nullable LocalTax localTax3,
                            @Nullable LocalTax localTax4,
                            @Nullable LocalTax localTax5) {
        this.localTax1 = localTax1;
        this.localTax2 = localTax2;
        this.localTax3 = localTax3;
        this.localTax4 = localTax4;
        this.localTax5 = localTax5;
    }

    @Nullable
    public LocalTax getLocalTax1() {
        return localTax1;
    }

    public void setLocalTax1(@Nullable LocalTax localTax1) {
        this.localTax1 = localTax1;
    }

    @Nullable
    public LocalTax getLocalTax2() {
        return localTax2;
    }

    public void setLocalTax2(@Nullable LocalTax localTax2) {
        this.localTax2 = localTax2;
    }

    @Nullable
    public LocalTax getLocalTax3() {
        return localTax3;
    }

    public void setLocalTax3(@Nullable LocalTax localTax3) {
        this.localTax3 = localTax3;
    }

    @Nullable
    public LocalTax getLocalTax4() {
        return localTax4;
    }

    public void setLocalTax4(@Nullable LocalTax localTax4) {
        this.localTax4 = localTax4;
    }

    @Nullable
    public LocalTax getLocalTax5() {
        return localTax5;
    }

    public void setLocalTax5(@Nullable LocalTax localTax5) {
        this.localTax5 = localTax5;
    }

    /**
     * Builds a new list on each call with the configured taxes in slot order and gaps skipped, so
     * slots 1 and 4 set give a two-element list; with no slot set the list is empty, never null.
     */
    @NotNull
    public List<LocalTax> getAllNotNullLocalTaxes() {
        final List<LocalTax> result = new ArrayList<>();

        if (localTax1 != null) {
            result.add(localTax1);
        }
        if (localTax2 != null) {
            result.add(localTax2);
        }
        if (localTax3 != null) {
            result.add(localTax3);
        }
        if (localTax4 != null) {
            result.add(localTax4);
        }
        if (localTax5 != null) {
            result.add(localTax5);
        }

        return result;
    }


    /**
     * Requires every tax included by a configured tax to be configured in some slot too, matched
     * by id rather than by object identity.
     */
    public void validate() {
        final List<LocalTax> notNullLocalTaxes = getAllNotNullLocalTaxes();
        final List<Guid> configuredLocalTaxesIds = notNullLocalTaxes.stream().map(Entity::getId).collect(Collectors.toList());

        // Slots are checked in order and the first tax with missing inclusions stops the check, so
        // only that tax is reported.
        for (LocalTax activeLocalTax : notNullLocalTaxes) {
            final List<LocalTax> notConfiguredIncludedLocalTaxes =
                    activeLocalTax.getIncludedLocalTaxes().keySet().stream()
                            .filter(localTax -> !configuredLocalTaxesIds.contains(localTax.getId()))
                            .collect(Collectors.toList());

            // For example, if slot 1 holds A including B and C and slot 2 holds B, then C is
            // missing and the error receives "\"C\"" as the joined list plus A's name; several
            // missing taxes are joined with a comma and a space.
            if (!notConfiguredIncludedLocalTaxes.isEmpty()) {
                throw DisplayableException.error(RestoServerErrors.LocalTaxIncludedLocalTaxesNotConfigured,
                        notConfiguredIncludedLocalTaxes.stream().map(localTax -> String.format("\"%s\"", localTax.getName()))
                                .collect(Collectors.joining(", ")),
                        activeLocalTax.getName());
            }
        }
    }

    /**
     * Compares slot by slot, so the same two taxes placed in swapped slots make unequal settings.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final LocalTaxSettings that = (LocalTaxSettings) o;
        return Objects.equals(localTax1, that.localTax1)
                && Objects.equals(localTax2, that.localTax2)
                && Objects.equals(localTax3, that.localTax3)
                && Objects.equals(localTax4, that.localTax4)
                && Objects.equals(localTax5, that.localTax5);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localTax1, localTax2, localTax3, localTax4, localTax5);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("localTax1", localTax1)
                .add("localTax2", localTax2)
                .add("localTax3", localTax3)
                .add("localTax4", localTax4)
                .add("localTax5", localTax5)
                .toString();
    }
}
