/*
 * A marketing source (where a customer learned about the restaurant) as delivery clients exchange
 * it: id and name.
 */
package resto.frontDelivery.dto.marketing;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.marketing.MarketingSource;

@DataClass
public class MarketingSourceDto {

    @NotNull
    private Guid id;
    @NotNull
    private String name;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected MarketingSourceDto() {
    }

    public MarketingSourceDto(@NotNull Guid id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    public MarketingSourceDto(@NotNull MarketingSource marketingSource) {
        this(marketingSource.getId(), marketingSource.getName());
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
