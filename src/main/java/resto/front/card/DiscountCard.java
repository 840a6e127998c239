/*
 * Persistent discount card: the card's slip, the owner's name (the entity name), the discount card
 * type it grants and the client price category it applies. Cards with neither a type nor a price
 * category give nothing.
 */
package resto.front.card;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Stores a discount card as a named persistent entity, with its owner's name kept as the entity
 * name. The slip, card type and price category are each optional. Each setter brackets its change
 * between updating() and update(). Neither creation path sets a price category, so it comes only
 * from setPriceCategory.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DiscountCard extends LocalizableNamePersistedEntity {

    /**
     * Reads a card's price category, for use where Guava functions are expected; the result is
     * null for cards without one.
     */
    public static final Function<DiscountCard, ClientPriceCategory> PRICE_CATEGORY_FUNCTION = DiscountCard::getPriceCategory;

    @DefaultNull
    @Updatable
    @Nullable
    private Card card;

    @DefaultNull
    @Updatable
    @Nullable
    private DiscountCardType type;

    @DefaultNull
    @Updatable
    @Nullable
    private ClientPriceCategory priceCategory;

    @ConstructorWithoutArgs
    protected DiscountCard() {
    }

    public DiscountCard(@NotNull Guid id, @Nullable Card card) {
        // A card made this way has an empty owner name and no type.
        this(id, card, null, "");
    }

    private DiscountCard(@NotNull Guid id, @Nullable Card card, @Nullable DiscountCardType type, @NotNull String ownerName) {
        // The owner name goes to the base class as the entity name, which is why the owner methods
        // read and write the name.
        super(id, ownerName);
        this.card = card;
        this.type = type;
    }

    /**
     * A new card that is not saved yet.
     */
    @NotNull
    public static DiscountCard createNotSavedCard(@NotNull Guid id, @Nullable Card card, @Nullable DiscountCardType type,
                                                  @NotNull String ownerName) {
        // This factory is the only way to set a type and an owner name at creation; the price
        // category is still null.
        return new DiscountCard(id, card, type, ownerName);
    }

    @Nullable
    public Card getCard() {
        return card;
    }

    public void setCard(@Nullable Card card) {
        // The change sits between updating() and update() so the entity records it; all three
        // setters on this class follow the same pattern.
        updating();
        this.card = card;
        update();
    }

    @NotNull
    public String getOwnerName() {
        return getName();
    }

    public void setOwnerName(@Nullable String ownerName) {
        // Changes the localizable name, which getOwnerName reads back through getName.
        setNameLocal(ownerName);
    }

    @Nullable
    public DiscountCardType getType() {
        return type;
    }

    /**
     * The same as getType.
     */
    @Nullable
    public DiscountCardType getDiscountType() {
        // Returns the same field as getType.
        return type;
    }

    public void setType(@Nullable DiscountCardType type) {
        updating();
        this.type = type;
        update();
    }

    @Nullable
    public ClientPriceCategory getPriceCategory() {
        return priceCategory;
    }

    public void setPriceCategory(@Nullable ClientPriceCategory priceCategory) {
        updating();
        this.priceCategory = priceCategory;
        update();
    }
}
