/*
 * Receives a production document (act of production) as a root document element: number, date,
 * status, the store ingredients are written off from and the store the products go to (each by id
 * or code), conception, comment and the produced items under items/item. Only @XmlElement fields
 * are bound; JAXB fills them when reading XML.
 */
package resto.api.v1.document.dto;

import java.math.BigDecimal;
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

import resto.back.documents.DocumentStatus;

@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.NONE)
public class ProductionDocumentDto {
    @XmlElement
    private String documentNumber = "";

    @XmlElement
    private Date dateIncoming;

    /**
     * When set, the document time is replaced by the default processing time of production
     * documents on the given day.
     */
    @XmlElement
    private boolean useDefaultDocumentTime;

    @XmlElement
    private DocumentStatus status;

    @XmlElement
    private UUID storeFromId;

    @XmlElement
    private String storeFromCode;

    @XmlElement
    private UUID storeToId;

    @XmlElement
    private String storeToCode;

    @XmlElement
    private UUID conceptionId;

    @XmlElement
    private String conceptionCode;

    @XmlElement
    private String comment;

    @XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
    @NotNull
    private List<ItemDto> items = new ArrayList<>();

    public String getDocumentNumber() {
        return documentNumber;
    }

    public Date getDateIncoming() {
        return dateIncoming;
    }

    public boolean isUseDefaultDocumentTime() {
        return useDefaultDocumentTime;
    }

    public DocumentStatus getStatus() {
        return status;
    }

    public UUID getStoreFromId() {
        return storeFromId;
    }

    public String getStoreFromCode() {
        return storeFromCode;
    }

    public UUID getStoreToId() {
        return storeToId;
    }

    public String getStoreToCode() {
        return storeToCode;
    }

    public UUID getConceptionId() {
        return conceptionId;
    }

    public String getConceptionCode() {
        return conceptionCode;
    }

    public String getComment() {
        return comment;
    }

    @NotNull
    public List<ItemDto> getItems() {
        return items;
    }

    /**
     * A produced product (by id or article), its container (by id or code) and amount.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    public static class ItemDto {
        @XmlElement
        private UUID productId;

        @XmlElement
        private String productArticle;

        @XmlElement
        private UUID containerId;

        @XmlElement
        private String containerCode;

        @XmlElement
        private BigDecimal amount;

        public UUID getProductId() {
            return productId;
        }

        public String getProductArticle() {
            return productArticle;
        }

        public UUID getContainerId() {
            return containerId;
        }

        public String getContainerCode() {
            return containerCode;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }
}
