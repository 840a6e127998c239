/*
 * Marketing source of a delivery order, as sent to the cloud service: its id and name.
 */
package resto.iikonet.orders;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.front.marketing.MarketingSource;

public class MarketingSourceInfo {
    @NotNull
    private final UUID id;
    @NotNull
    private final String name;

    public MarketingSourceInfo(@NotNull MarketingSource marketingSource) {
        this.id = marketingSource.getId().toUUID();
        this.name = marketingSource.getName();
    }
}
