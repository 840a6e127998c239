/*
 * Receives a sales document as a root document element with optional items/item lines. The class
 * has only getters and the implicit no-argument constructor. Its fields are therefore filled only
 * by JAXB writing the @XmlElement fields directly while reading XML.
 */
package resto.api.v1.document.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import resto.back.documents.DocumentStatus;

@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.NONE)
public class SalesDocumentDto {
    /**
     * Unlike the invoice documents, the date is kept as a String and is not parsed here.
     */
    @XmlElement
    private String dateIncoming;

    @XmlElement
    private String documentNumber = "";

    @XmlElement
    private String revenueAccountCode;

    @XmlElement
    private String accountToCode;

    @XmlElement
    private java.util.UUID revenueAccountId;

    @XmlElement
    private java.util.UUID accountToId;

    @XmlElement
    private DocumentStatus status;

    @XmlElement
    private java.util.UUID conceptionId;

    @XmlElement
    private String conceptionCode;

    /**
     * Unlike in the invoice documents, the wrapper is not marked required. The list starts empty,
     * so a document without items yields an empty list.
     */
    @XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
    private List<SalesDocumentItemDto> items = new ArrayList<SalesDocumentItemDto>();

    public List<SalesDocumentItemDto> getItems() {
        return items;
    }

    public String getDateIncoming() {
        return dateIncoming;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getRevenueAccountCode() {
        return revenueAccountCode;
    }

    public String getAccountToCode() {
        return accountToCode;
    }

    public java.util.UUID getRevenueAccountId() {
        return revenueAccountId;
    }

    public java.util.UUID getAccountToId() {
        return accountToId;
    }

    public DocumentStatus getStatus() {
        return status;
    }

    public java.util.UUID getConceptionId() {
        return conceptionId;
    }

    public String getConceptionCode() {
        return conceptionCode;
    }

}
