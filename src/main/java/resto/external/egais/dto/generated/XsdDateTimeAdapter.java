/*
 * Maps xs:dateTime values of the EGAIS exchange format to java.util.Date and back
 * (yyyy-MM-ddTHH:mm:ss, in the server's time zone).
 */
package resto.external.egais.dto.generated;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class XsdDateTimeAdapter extends XmlAdapter<String, Date> {

    @Override
    public Date unmarshal(String value) {
        return value == null ? null : DatatypeConverter.parseDateTime(value.trim()).getTime();
    }

    @Override
    public String marshal(Date value) {
        if (value == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        return String.format("%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS", calendar);
    }
}
