/*
 * JAXB mapping of LocalizableValue to plain text: written as the text resolved for the current
 * locale, read back as a custom (user) text.
 */
package resto.db;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LocalizableValueXmlAdapter extends XmlAdapter<String, LocalizableValue> {

    @Override
    public LocalizableValue unmarshal(String value) {
        return value == null ? null : new LocalizableValue(value);
    }

    @Override
    public String marshal(LocalizableValue value) {
        return value == null ? null : value.getValue();
    }
}
