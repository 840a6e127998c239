/*
 * Formats dates by a pattern and parses them back, for DateFormatFunction.
 */
package resto.back.reports.olap.functions.date_format;

import java.text.ParseException;
import java.util.Date;

public interface Formatter {

    String format(Date date);

    Date parse(String source) throws ParseException;

    String getPattern();
}
