/*
 * JAXB adapter that writes a LocalTime as its ISO text (for example 09:30) and reads it back.
 */
package resto.franchise.dto;

import java.time.LocalTime;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LocalTimeAdapter extends XmlAdapter<String, LocalTime> {

    @Override
    public LocalTime unmarshal(String value) {
        return value == null ? null : LocalTime.parse(value.trim());
    }

    @Override
    public String marshal(LocalTime value) {
        return value == null ? null : value.toString();
    }
}
