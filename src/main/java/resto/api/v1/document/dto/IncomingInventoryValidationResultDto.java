/*
 * Result of importing or checking an incoming inventory through the v1 API: the validation
 * outcome (as in DocumentValidationResult) and, for a valid document, its store, date and the
 * expected and counted amounts of each product.
 */
package resto.api.v1.document.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.v1.dto.IdCodeNameDto;
import resto.back.documents.DocumentValidationResult;
import resto.db.ConstructorWithoutArgs;

@XmlRootElement(name = "incomingInventoryValidationResult")
@XmlAccessorType(XmlAccessType.NONE)
public class IncomingInventoryValidationResultDto {
    @XmlElement
    private boolean valid;

    @XmlElement
    private boolean warning;

    /**
     * Taken from DocumentValidationResult.getDocumentNumber() by the result-only constructor.
     */
    @XmlElement
    @Nullable
    private String documentNumber;

    @XmlElement
    @Nullable
    private String errorMessage;

    /**
     * Passed through from the validation result unchanged; nothing in this class derives or checks
     * it.
     */
    @XmlElement
    @Nullable
    private String otherSuggestedNumber;

    @XmlElement
    @Nullable
    private String additionalInfo;

    /**
     * Null whenever the result-only constructor is used; only the full constructor can set the
     * store.
     */
    @XmlElement
    @Nullable
    private IdCodeNameDto store;

    /**
     * Null whenever the result-only constructor is used, like store; a null field is left out of
     * the XML.
     */
    @XmlElement
    @Nullable
    private Date date;

    /**
     * Written as an items wrapper with one item element per product. Starts as an empty list, and
     * the result-only constructor also passes a new empty list, so the field is not null after any
     * constructor shown.
     */
    @XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
    @NotNull
    private List<IncomingInventoryValidationResultItemDto> items = new ArrayList<>();

    /**
     * For deserialization only: booleans stay false, the strings, store and date stay null, and
     * items keeps its empty list.
     */
    @ConstructorWithoutArgs
    protected IncomingInventoryValidationResultDto() {
    }

    /**
     * Copies only the validation outcome. For example, an invalid document yields valid=false plus
     * its error message, with no store, no date and no items.
     */
    public IncomingInventoryValidationResultDto(@NotNull DocumentValidationResult result) {
        this(result.isValid(), result.isWarning(), result.getDocumentNumber(), result.getErrorMessage(),
                result.getOtherSuggestedNumber(), result.getAdditionalInfo(), null, null, new ArrayList<>());
    }

    /**
     * Stores every argument as given, without validation.
     */
    public IncomingInventoryValidationResultDto(boolean valid, boolean warning, @Nullable String documentNumber,
                                                @Nullable String errorMessage, @Nullable String otherSuggestedNumber,
                                                @Nullable String additionalInfo, @Nullable IdCodeNameDto store,
                                                @Nullable Date date,
                                                @NotNull List<IncomingInventoryValidationResultItemDto> items) {
        this.valid = valid;
        this.warning = warning;
        this.documentNumber = documentNumber;
        this.errorMessage = errorMessage;
        this.otherSuggestedNumber = otherSuggestedNumber;
        this.additionalInfo = additionalInfo;
        this.store = store;
        this.date = date;
        // Keeps the caller's list object itself, so items the caller adds to it later also appear
        // in this result.
        this.items = items;
    }
}
