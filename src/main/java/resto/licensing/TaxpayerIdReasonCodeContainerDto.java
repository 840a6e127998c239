/*
 * Carries a collection of string pairs, with no accessors. The protected constructor leaves it as
 * an empty list.
 */
package resto.licensing;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.utils.Pair;

public class TaxpayerIdReasonCodeContainerDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<Pair<String, String>> items = Lists.newArrayList();

    protected TaxpayerIdReasonCodeContainerDto() {
    }

    /**
     * The collection is stored as passed, not copied.
     */
    public TaxpayerIdReasonCodeContainerDto(@org.jetbrains.annotations.NotNull Collection<Pair<String, String>> items) {
        this.items = items;
    }
}
