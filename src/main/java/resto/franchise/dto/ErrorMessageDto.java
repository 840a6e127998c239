/*
 * Wraps a failure as an error XML element with a message and a cause, on top of the
 * FranchiseMessageDto base.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorMessageDto extends FranchiseMessageDto {

    @XmlElement(name = "errorMessage")
    @Nullable
    private String errorMessage;

    @XmlElement(name = "errorCause")
    @Nullable
    private String errorCause;

    /**
     * Конструктор для JAXB.
     */
    private ErrorMessageDto() {
        // JAXB constructor
    }

    public ErrorMessageDto(@Nullable String data, @NotNull String  stackTrace) {
        super();
        // The arguments are stored crosswise: the stackTrace argument becomes errorMessage and
        // data becomes errorCause. Callers must pass them in this order for the XML elements to
        // carry what they expect.
        this.errorMessage = stackTrace;
        this.errorCause = data;
    }
}
