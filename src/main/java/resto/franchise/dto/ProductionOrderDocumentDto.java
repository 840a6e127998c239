/*
 * Builds the production order XML element sent to a franchise supplier: the document header from
 * DocumentDto (its own id and its franchise original id), the ordering store's info, the id of the
 * franchise outer entity the supplier represents, and one line per item with the product, amount,
 * unit, container and comment.
 */
package resto.franchise.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.common.collect.Lists;

import resto.chain.production.ProductionOrderDocument;
import resto.chain.production.ProductionOrderItem;
import resto.db.Guid;

/**
 * Root element "productionOrder". With FIELD access, JAXB reads and writes the fields below
 * directly, so the getters play no part in the XML.
 */
@XmlRootElement(name = "productionOrder")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductionOrderDocumentDto extends DocumentDto {

    /**
     * Stays null when the document has no store-from.
     */
    @Nullable
    private OuterEntityInfoDto storeFromInfo;

    /**
     * Null when the document has no supplier, or when its supplier represents no franchise outer
     * entity.
     */
    @Nullable
    private UUID storeToId;

    /**
     * Starts as an empty list, so the JAXB constructor and the public constructor both begin from
     * a non-null list. In XML the items appear as <item> elements inside one <items> wrapper.
     */
    @XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
    @NotNull
    private List<Item> items = Lists.newArrayList();

    /**
     * Для JAXB.
     */
    private ProductionOrderDocumentDto() {
    }

    /**
     * The header id is the document's local id as a UUID. The original id comes from
     * DtoHelper.getOriginalUUID.
     */
    public ProductionOrderDocumentDto(@NotNull ProductionOrderDocument document) {
        super(document.getId().toUUID(),
                DtoHelper.getOriginalUUID(document),
                document.getDateIncoming(),
                document.getStatus(),
                document.getDocumentNumber(),
                document.getComment());
        this.storeFromInfo = document.getStoreFrom() == null ? null : new OuterEntityInfoDto(document.getStoreFrom());
        // Two null checks guard the chain. For example, a supplier whose represented id is null
        // gives a null outerEntityId, and storeToId then stays null.
        Guid outerEntityId = document.getSupplier() == null ? null : document.getSupplier().getRepresentedFranchiseOuterEntityId();
        this.storeToId = outerEntityId == null ? null : outerEntityId.toUUID();
        // Lines keep the order of document.getItems(), and each is converted by the
        // package-private Item constructor.
        this.items.addAll(document.getItems().stream().map(Item::new).collect(Collectors.toList()));
    }

    @Nullable
    public OuterEntityInfoDto getStoreFromInfo() {
        return storeFromInfo;
    }

    @Nullable
    public UUID getStoreToId() {
        return storeToId;
    }

    @NotNull
    public List<Item> getItems() {
        // Returns the live list, so changes made through it show up in what is serialized.
        return items;
    }

    /**
     * Строка заказа.
     */
    @XmlType(name = "productionOrderItem")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Item {
        private int num;
        private UUID productId;
        private BigDecimal amount;
        @Nullable
        private UUID amountUnitId;
        @Nullable
        private UUID containerId;
        @Nullable
        private String comment;

        /**
         * No-arg constructor that JAXB uses when it reads a line from XML.
         */
        private Item() {
        }

        Item(@NotNull ProductionOrderItem item) {
            this.num = item.getNum();
            // Sends the product's original UUID as DtoHelper derives it, not the product's local
            // id.
            this.productId = DtoHelper.getOriginalUUID(item.getProduct());
            this.amount = item.getAmount();
            // Null when the line has no amount unit; otherwise the unit's local id as a UUID.
            this.amountUnitId = item.getAmountUnit() == null ? null : item.getAmountUnit().getId().toUUID();
            // A null container id and one equal to Guid.EMPTY both give null. Otherwise the
            // container is looked up on the line's product, and its original UUID is taken through
            // the nullable DtoHelper variant, so the field can still end up null.
            this.containerId = (item.getContainerId() == null || item.getContainerId().equals(Guid.EMPTY)) ? null :
                    DtoHelper.getOriginalUUIDNullable(item.getProduct().getContainerById(item.getContainerId()));
            this.comment = item.getComment();
        }

        public int getNum() {
            return num;
        }

        public UUID getProductId() {
            return productId;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        @Nullable
        public UUID getAmountUnitId() {
            return amountUnitId;
        }

        @Nullable
        public UUID getContainerId() {
            return containerId;
        }

        @Nullable
        public String getComment() {
            return comment;
        }
    }
}
