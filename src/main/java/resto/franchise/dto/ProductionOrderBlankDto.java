/*
 * Builds the order blank XML element for franchise replication: the blank's name, comment and
 * validity dates, and its tabs in order, each with the store it orders for (the franchise store id
 * or the store's own id) and its lines (product, position, container and comment).
 */
package resto.franchise.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.production.ProductionOrderBlank;
import resto.chain.production.ProductionOrderBlankItem;
import resto.chain.production.ProductionOrderBlankTab;
import resto.utils.DateUtils;

/**
 * Written as its own root element; FranchiseSerializer lists both this class and
 * ProductionOrderBlank, the latter among UPDATE_CLASSES.
 */
@XmlRootElement(name = "productionOrderBlank")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductionOrderBlankDto extends ReplicationEntityDto {

    @Nullable
    private String name;

    @Nullable
    private String comment;

    @Nullable
    private Date dateStart;

    @Nullable
    private Date dateEnd;

    /**
     * Written as a tabs element with one tab element per entry, in list order.
     */
    @XmlElementWrapper(name = "tabs")
    @XmlElement(name = "tab")
    @NotNull
    private List<Tab> tabs = new ArrayList<>();

    /**
     * Для JAXB.
     */
    private ProductionOrderBlankDto() {
    }

    public ProductionOrderBlankDto(@NotNull ProductionOrderBlank blank) {
        super(blank);
        this.name = blank.getBlankName();
        this.comment = blank.getComment();
        this.dateStart = DateUtils.copyDate(blank.getDateStart());
        this.dateEnd = DateUtils.copyDate(blank.getDateEnd());
        // Tabs are kept in the order getBlankTabs returns them, and each tab's num is carried as
        // well, separately from that order.
        for (ProductionOrderBlankTab tab : blank.getBlankTabs()) {
            tabs.add(new Tab(tab));
        }
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public Date getDateStart() {
        return DateUtils.copyDate(dateStart);
    }

    @Nullable
    public Date getDateEnd() {
        return DateUtils.copyDate(dateEnd);
    }

    /**
     * Returns the live list, so changes made by callers change what is written.
     */
    @NotNull
    public List<Tab> getTabs() {
        return tabs;
    }

    /**
     * Вкладка бланка.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Tab {
        private String name;
        private int num;
        @Nullable
        private UUID storeId;
        /**
         * Not marked NotNull but initialised, so a tab read from XML without an items element ends
         * up with an empty list, not null.
         */
        @XmlElementWrapper(name = "items")
        @XmlElement(name = "item")
        private List<Item> items = new ArrayList<>();

        private Tab() {
        }

        /**
         * Package-private, so only this DTO builds tabs from entities; items are added in the
         * order getBlankItems returns them.
         */
        Tab(@NotNull ProductionOrderBlankTab tab) {
            this.name = tab.getName();
            this.num = tab.getNum();
            // The store id is taken from the tab as it is, unlike the product and container ids,
            // which go through DtoHelper.
            this.storeId = tab.getStoreUuid();
            for (ProductionOrderBlankItem item : tab.getBlankItems()) {
                items.add(new Item(item));
            }
        }

        public String getName() {
            return name;
        }

        public int getNum() {
            return num;
        }

        @Nullable
        public UUID getStoreId() {
            return storeId;
        }

        public List<Item> getItems() {
            return items;
        }
    }

    /**
     * Строка вкладки бланка.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Item {
        private UUID productId;
        /**
         * A primitive, so it is always written and reads back as 0 when the element is missing.
         */
        private int position;
        @Nullable
        private UUID containerId;
        @Nullable
        private String comment;

        private Item() {
        }

        Item(@NotNull ProductionOrderBlankItem item) {
            // The product reference uses the non-nullable helper, while the container below uses
            // the nullable one.
            this.productId = DtoHelper.getOriginalUUID(item.getProduct());
            this.position = item.getPosition();
            // The item stores only a container id; the container is looked up among the product's
            // own containers and the id DtoHelper gives for it is sent. Example: an item with
            // container id X on a product that has container C with id X sends the id DtoHelper
            // gives for C, and an item without a container id sends null, which leaves the element
            // out.
            this.containerId = item.getContainerId() == null ? null
                    : DtoHelper.getOriginalUUIDNullable(item.getProduct().getContainerById(item.getContainerId()));
            this.comment = item.getComment();
        }

        public UUID getProductId() {
            return productId;
        }

        public int getPosition() {
            return position;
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
