/*
 * Carries a collection of strings and a period in days, with no accessors. The protected
 * constructor leaves an empty list and periodDays 0.
 */
package resto.licensing;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.validation.constraints.NotNull;

public class TaxpayerIdContainerDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<String> items = Lists.newArrayList();
    private int periodDays;

    protected TaxpayerIdContainerDto() {
    }

    /**
     * The collection is stored as passed, not copied.
     */
    public TaxpayerIdContainerDto(@org.jetbrains.annotations.NotNull Collection<String> items, int periodDays) {
        this.items = items;
        this.periodDays = periodDays;
    }
}
