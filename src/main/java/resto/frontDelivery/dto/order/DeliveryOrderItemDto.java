/*
 * Mutable data holder for one line of a delivery order: the product and optional size, amount,
 * price and sum, status, deletion flags, guest, combo links, waiter, ordered modifiers and a rank.
 * Required fields carry two annotations: javax NotNull for bean validation and the JetBrains one
 * for static nullability checks. Apart from getters and setters, the only logic is
 * findModifiersFor. It picks the item's modifiers tied either to one product outside any group or
 * to one product group. No setter checks or derives any other field.
 */
package resto.frontDelivery.dto.order;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.frontDelivery.dto.product.ProductDto;
import resto.frontDelivery.dto.product.ProductGroupDto;
import resto.frontDelivery.dto.product.ProductSizeDto;
import resto.frontDelivery.dto.user.UserDto;

@DataClass
public class DeliveryOrderItemDto {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    private boolean splitted;

    @Nullable
    private Guid orderItemsAggregationId;

    /**
     * The Java field starts as false. The true default exists only in the DefaultBool annotation,
     * so both constructors here leave mainPiece false until setMainPiece is called.
     */
    @DefaultBool(true)
    private boolean mainPiece;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private ProductDto product;

    @Nullable
    private ProductSizeDto size;

    /**
     * amount, price and sum are stored independently. Nothing here computes sum from price and
     * amount or checks that they agree.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal price;

    @DefaultBool(false)
    private boolean pricePredefined;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum;

    @Nullable
    private String comment;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private DeliveryOrderItemStatusDto status;

    /**
     * deleted and deletionMethod are separate fields with no link enforced. Setting one never
     * changes the other.
     */
    private boolean deleted;
    private DeletionMethodDto deletionMethod;

    /**
     * Гость, для которого сделан заказ.
     */
    private Guid guestId;

    /**
     * Ссылка на комбо (если товар не относится ни к какому комбо - эта ссылка null).
     */
    @Nullable
    private Guid comboId;

    /**
     * Ссылка на конкретную комбо-группу из комбо (поле comboId),
     * в которой выбрали этот заказ (если комбо не выбрано или выбор не имеет комбо-групп, здесь null)
     */
    @Nullable
    private Guid comboGroupId;

    /**
     * Официант этой позиции.
     */
    @Deprecated
    @Nullable
    private Guid waiterId;

    /**
     * Официант этой позиции.
     */
    @Nullable
    private UserDto waiter;

    /**
     * Starts as an empty list, so a freshly built item never returns null from getModifiers.
     * setModifiers replaces it with the caller's list, and the getter returns that same list, so
     * changes made through either reference are visible here and to findModifiersFor.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<DeliveryOrderItemModifierDto> modifiers = Lists.newArrayList();

    private int rank;


    /**
     * Leaves every validated field null except modifiers, so the object fails the NotNull checks
     * until id, product, amount, price, sum and status are set.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public DeliveryOrderItemDto() {
    }

    /**
     * Fills the required fields plus guestId and pricePredefined. Size, comment, combo links,
     * waiter and splitting fields stay null or false, and modifiers stays empty.
     */
    public DeliveryOrderItemDto(@org.jetbrains.annotations.NotNull Guid id,
                                @org.jetbrains.annotations.NotNull ProductDto product,
                                @org.jetbrains.annotations.NotNull BigDecimal amount,
                                @org.jetbrains.annotations.NotNull BigDecimal price,
                                boolean pricePredefined,
                                @org.jetbrains.annotations.NotNull BigDecimal sum,
                                @org.jetbrains.annotations.NotNull DeliveryOrderItemStatusDto status,
                                @org.jetbrains.annotations.NotNull Guid guestId) {

        this.id = id;
        this.product = product;
        this.amount = amount;
        this.price = price;
        this.pricePredefined = pricePredefined;
        this.sum = sum;
        this.status = status;
        this.guestId = guestId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    public void setId(@org.jetbrains.annotations.NotNull Guid id) {
        this.id = id;
    }

    public boolean isSplitted() {
        return splitted;
    }

    public void setSplitted(boolean splitted) {
        this.splitted = splitted;
    }

    @Nullable
    public Guid getOrderItemsAggregationId() {
        return orderItemsAggregationId;
    }

    public void setOrderItemsAggregationId(@Nullable Guid orderItemsAggregationId) {
        this.orderItemsAggregationId = orderItemsAggregationId;
    }

    public boolean isMainPiece() {
        return mainPiece;
    }

    public void setMainPiece(boolean mainPiece) {
        this.mainPiece = mainPiece;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public DeletionMethodDto getDeletionMethod() {
        return deletionMethod;
    }

    public void setDeletionMethod(DeletionMethodDto deletionMethod) {
        this.deletionMethod = deletionMethod;
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryOrderItemStatusDto getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull DeliveryOrderItemStatusDto status) {
        this.status = status;
    }

    @org.jetbrains.annotations.NotNull
    public ProductDto getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull ProductDto product) {
        this.product = product;
    }

    @Nullable
    public ProductSizeDto getSize() {
        return size;
    }

    public void setSize(@Nullable ProductSizeDto size) {
        this.size = size;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@org.jetbrains.annotations.NotNull BigDecimal price) {
        this.price = price;
    }

    public boolean isPricePredefined() {
        return pricePredefined;
    }

    public void setPricePredefined(boolean pricePredefined) {
        this.pricePredefined = pricePredefined;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @org.jetbrains.annotations.NotNull
    public List<DeliveryOrderItemModifierDto> getModifiers() {
        return modifiers;
    }

    public void setModifiers(@org.jetbrains.annotations.NotNull List<DeliveryOrderItemModifierDto> modifiers) {
        this.modifiers = modifiers;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public Guid getGuestId() {
        return guestId;
    }

    public void setGuestId(Guid guestId) {
        this.guestId = guestId;
    }

    /**
     * @deprecated {@link #getWaiter()}
     */
    @Deprecated
    @Nullable
    public Guid getWaiterId() {
        return waiterId;
    }

    /**
     * @deprecated {@link #setWaiter(UserDto)}
     */
    @Deprecated
    public void setWaiterId(@Nullable Guid waiterId) {
        this.waiterId = waiterId;
    }

    @Nullable
    public UserDto getWaiter() {
        return waiter;
    }

    /**
     * Stores the user object alone and does not update waiterId.
     */
    public void setWaiter(@Nullable UserDto waiter) {
        this.waiter = waiter;
    }

    /**
     * Chooses matching rules by the runtime type of the argument. Any ProductTreeEntity that is
     * neither a Product nor a ProductGroup falls through both branches and gets an empty list.
     * Either way a new mutable list is returned, never the modifiers list itself.
     */
    @org.jetbrains.annotations.NotNull
    public Collection<DeliveryOrderItemModifierDto> findModifiersFor(@org.jetbrains.annotations.NotNull ProductTreeEntity productTreeEntity) {
        Collection<DeliveryOrderItemModifierDto> result = Lists.newArrayList();

        // Product branch: a modifier matches only if its product id equals the entity id and it
        // has no modifier group. For example, with A (product P1, no group) and B (product P1,
        // group G1), passing P1 yields only A.
        if (productTreeEntity instanceof Product) {
            for (DeliveryOrderItemModifierDto modifierDto : getModifiers()) {
                if (modifierDto.getProduct().getProductId().equals(productTreeEntity.getId()) &&
                        modifierDto.getModifierGroup() == null) {

                    result.add(modifierDto);

                    // Returns as soon as the first match is found, so this branch yields at most
                    // one modifier, even if several ungrouped modifiers share the product.
                    return result;
                }
            }
        } else if (productTreeEntity instanceof ProductGroup) {

            // Group branch: collects every modifier whose group id equals the entity id, keeping
            // list order. With B (group G1), C (group G1) and A (no group), passing G1 yields [B,
            // C]. Modifiers without a group are skipped by the null check.
            for (DeliveryOrderItemModifierDto modifierDto : getModifiers()) {
                ProductGroupDto group = modifierDto.getModifierGroup();

                if (group != null && group.getProductGroupId().equals(productTreeEntity.getId())) {
                    result.add(modifierDto);
                }
            }
        }

        // Also reached when the Product loop finds no match, which returns the empty list.
        return result;
    }

    @Nullable
    public Guid getComboId() {
        return comboId;
    }

    public void setComboId(@Nullable Guid comboId) {
        this.comboId = comboId;
    }

    @Nullable
    public Guid getComboGroupId() {
        return comboGroupId;
    }

    public void setComboGroupId(@Nullable Guid comboGroupId) {
        this.comboGroupId = comboGroupId;
    }

    /**
     * A plain int that defaults to 0. Nothing in this class sorts or validates it.
     */
    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
