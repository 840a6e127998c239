/*
 * Wraps a list of marketing sources as a response body; the list starts empty and is never
 * reassigned.
 */
package resto.iikonet.rmsSettings;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.iikonet.orders.MarketingSourceInfo;

public class MarketingSourcesResponse {

    @NotNull
    private final List<MarketingSourceInfo> marketingSources = Lists.newArrayList();

    /**
     * Returns the field itself, not a copy, so callers fill it directly.
     */
    @NotNull
    public List<MarketingSourceInfo> getMarketingSources() {
        return marketingSources;
    }
}
