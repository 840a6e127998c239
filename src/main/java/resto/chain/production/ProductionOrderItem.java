/*
 * Persistent line of a production order: a product with its amount, unit and container, the store
 * that must produce it, the amount originally ordered (kept when a duplicate line updates the
 * amount), a comment, and where the line sits on the order blank (tab name and number, position
 * in the tab, and the franchise store the tab orders from). POSITION_COMPARATOR orders lines as on
 * the blank.
 */
package resto.chain.production;

import java.math.BigDecimal;
import java.util.Comparator;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Позиция заказ-заявки.
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({ @TableIndex(columnNames = { "document_id" }) })
public class ProductionOrderItem extends AbstractProductWithUnitDocumentItem {

    /**
     * Порядок позиций как в бланке: по номеру вкладки, затем по позиции во вкладке (позиции без номера
     * - в конце), затем по номеру строки.
     */
    public static final Comparator<ProductionOrderItem> POSITION_COMPARATOR =
            Comparator.comparingInt(ProductionOrderItem::getTabNum)
                    .thenComparing(ProductionOrderItem::getPosition, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparingInt(ProductionOrderItem::getNum);

    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ProductionOrderDocument document;

    /**
     * Склад-исполнитель.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;

    @DefaultNull
    @Nullable
    private BigDecimal amountOriginal;

    @DefaultNull
    @Nullable
    private String comment;

    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid franchiseStoreId;

    @DefaultNull
    @Nullable
    private String tabName;

    private int tabNum;

    @DefaultNull
    @Nullable
    private Integer position;

    protected ProductionOrderItem() {
    }

    public ProductionOrderItem(@org.jetbrains.annotations.NotNull ProductionOrderDocument document, int num,
                               @org.jetbrains.annotations.NotNull Product product,
                               @org.jetbrains.annotations.NotNull BigDecimal amount,
                               @Nullable MeasureUnit amountUnit, @Nullable Guid containerId,
                               @Nullable Store store, @Nullable String comment) {
        super(num, product, amount, amountUnit, containerId);
        this.document = document;
        this.store = store;
        this.comment = comment;
    }

    @org.jetbrains.annotations.NotNull
    public ProductionOrderDocument getDocument() {
        return document;
    }

    public Store getStore() {
        return store;
    }

    @Nullable
    public BigDecimal getAmountOriginal() {
        return amountOriginal;
    }

    public void setAmountOriginal(@Nullable BigDecimal amountOriginal) {
        this.amountOriginal = amountOriginal;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public Guid getFranchiseStoreId() {
        return franchiseStoreId;
    }

    @Nullable
    public String getTabName() {
        return tabName;
    }

    public int getTabNum() {
        return tabNum;
    }

    @Nullable
    public Integer getPosition() {
        return position;
    }
}
