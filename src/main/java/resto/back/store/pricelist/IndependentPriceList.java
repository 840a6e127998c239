/*
 * Persists and caches the single independent price list series: every instance holds the same key
 * object, KEY_EMPTY, as its final embedded key. Lists therefore differ only by the date range and
 * items kept in the inherited base class.
 */
package resto.back.store.pricelist;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;

/**
 * Независимый прайс-лист.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(@TableIndex(columnNames = "dateTo", clustered = true))
public class IndependentPriceList extends AbstractIncomingPriceList<IndependentPriceListKey, IndependentPriceListItem> implements CachedEntityWithItems {

    /** Empty PK object. */
    public static final IndependentPriceListKey KEY_EMPTY = new IndependentPriceListKey();

    /**
     * Property handle naming the key field; IndependentPriceListTable passes it to its base table.
     */
    public static final Property<IndependentPriceListKey> KEY = new Property<>("key");

    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final IndependentPriceListKey key = KEY_EMPTY;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IndependentPriceList() {
    }

    public IndependentPriceList(@org.jetbrains.annotations.NotNull Date dateFrom,
            @org.jetbrains.annotations.NotNull Date dateTo) {
        super(dateFrom, dateTo);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public IndependentPriceListKey getKey() {
        return key;
    }
}
