/*
 * The warnings raised while an EDI order was taken in.
 */
package resto.api.v1.edi.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Wraps the warning list so that each entry is written as its own warning element; JAXB binds the
 * field directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WarningsDto {

    @XmlElement(name = "warning")
    private List<WarningDto> warning;

    /**
     * Creates the list on first call, so callers always get a live list they can add to, even
     * after unmarshalling a body with no warnings.
     */
    public List<WarningDto> getWarning() {
        if (warning == null) {
            warning = new ArrayList<>();
        }
        return warning;
    }
}
