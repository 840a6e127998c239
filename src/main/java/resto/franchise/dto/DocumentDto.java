/*
 * Abstract base for document DTOs that adds an incoming date, status, document number and optional
 * comment to the ids kept by ReplicationEntityDto. Its fields are written inside each concrete
 * subclass's element, which the messages' element references find as subclasses of this type.
 * Subclasses pass everything through the protected constructor. toStringHelper extends
 * the superclass helper, so subclass toString output lists these fields after the inherited ones.
 */
package resto.franchise.dto;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.utils.DateUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class DocumentDto extends ReplicationEntityDto {

    private Date dateIncoming;

    private DocumentStatus status;

    private String documentNumber;

    @Nullable
    private String comment;

    /**
     * Used by subclasses' JAXB constructors; every field here stays null until unmarshalling sets
     * it.
     */
    protected DocumentDto() {}

    protected DocumentDto(@NotNull UUID id, @NotNull UUID originalId,
                          Date dateIncoming, DocumentStatus status, String documentNumber, @Nullable String comment) {
        super(id, originalId);
        // Only the date is stored through DateUtils.copyDate; getDateIncoming returns the stored
        // object as it is.
        this.dateIncoming = DateUtils.copyDate(dateIncoming);
        this.status = status;
        this.documentNumber = documentNumber;
        this.comment = comment;
    }

    public Date getDateIncoming() {
        return dateIncoming;
    }

    public DocumentStatus getStatus() {
        return status;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        // Returns the superclass helper with these four fields appended, so subclasses can keep
        // chaining add calls before calling toString.
        return super.toStringHelper()
                .add("dateIncoming", dateIncoming)
                .add("status", status)
                .add("documentNumber", documentNumber)
                .add("comment", comment);
    }
}
