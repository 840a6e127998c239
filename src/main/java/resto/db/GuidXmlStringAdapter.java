/*
 * JAXB mapping of Guid to its dashed string form and back; null and the empty string map to null.
 */
package resto.db;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class GuidXmlStringAdapter extends XmlAdapter<String, Guid> {

    @Override
    public Guid unmarshal(String value) {
        return value == null ? null : Guid.parseUUID(value.trim());
    }

    @Override
    public String marshal(Guid value) {
        return value == null ? null : value.format();
    }
}
