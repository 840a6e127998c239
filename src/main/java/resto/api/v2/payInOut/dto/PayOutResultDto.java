/*
 * Carries the outcome of a pay-out back to the caller: a status, a list of errors and the settings
 * it concerns. XmlAccessType.NONE makes JAXB bind only the XmlElement fields, and the Jackson
 * settings serialize the fields directly, so the getters and setters are never used by either
 * binder.
 */
package resto.api.v2.payInOut.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.entities.dto.ResultStatus;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PayOutResultDto {

    @XmlElement
    ResultStatus result;

    @XmlElement
    List<ErrorDto> errors;

    @XmlElement
    PayOutSettingsDto payOutSettingsDto;


    /**
     * Required by JAXB to build its context; not for use in code.
     */
    @SuppressWarnings("unused")
    private PayOutResultDto () {
    }

    /**
     * This constructor takes the settings; result and errors start null and are filled in
     * afterwards through the setters or getErrors.
     */
    public PayOutResultDto ( final PayOutSettingsDto payOutSettingsDto) {
        this.payOutSettingsDto = payOutSettingsDto;
    }

    public ResultStatus getResult () {
        return result;
    }

    public void setResult ( final ResultStatus result ) {
        this.result = result;
    }

    @NotNull
    public List<ErrorDto> getErrors () {
        // Creates the list on first access and stores it in the field, so errors a caller adds to
        // the returned list are the ones that get serialized.
        if ( errors == null ) {
            errors = new ArrayList<>();
            return errors;
        }
        return errors;
    }

    /**
     * Replaces the whole list; passing null resets it, and the next getErrors call then creates a
     * fresh empty list.
     */
    public void setError ( final List<ErrorDto> error ) {
        this.errors = error;
    }
}
