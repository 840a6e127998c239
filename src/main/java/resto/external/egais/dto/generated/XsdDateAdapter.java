/*
 * Maps xs:date values of the EGAIS exchange format to java.util.Date and back (yyyy-MM-dd, in the
 * server's time zone).
 */
package resto.external.egais.dto.generated;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class XsdDateAdapter extends XmlAdapter<String, Date> {

    @Override
    public Date unmarshal(String value) {
        return value == null ? null : DatatypeConverter.parseDate(value.trim()).getTime();
    }

    @Override
    public String marshal(Date value) {
        if (value == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        return String.format("%1$tY-%1$tm-%1$td", calendar);
    }
}
