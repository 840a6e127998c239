/*
 * Renders an indicator through an XSLT stylesheet given by the subclass. The indicator's report is
 * built for the current moment, the parameters extracted from it are passed to the stylesheet,
 * and the stylesheet's output over an empty indicator document is the rendered text. The base
 * parameters are the indicator's name and the moment.
 */
package resto.back.reports.mobile.render;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.reports.mobile.Indicator;
import resto.back.reports.olap.engine.Report;

public abstract class XsltRenderer implements IndicatorRenderer {

    private static final String EMPTY_DOCUMENT = "<indicator/>";

    protected abstract Source getTrasformation();

    protected Map<String, Object> extractParameters(Indicator indicator, Date now, Report data) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("name", indicator.getName());
        parameters.put("now", now);
        return parameters;
    }

    @NotNull
    @Override
    public String render(@NotNull Indicator indicator, @NotNull Date now) {
        Report data = indicator.getValues(now);
        Map<String, Object> parameters = extractParameters(indicator, now, data);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(getTrasformation());
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                if (parameter.getValue() != null) {
                    transformer.setParameter(parameter.getKey(), parameter.getValue());
                }
            }
            StringWriter result = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(EMPTY_DOCUMENT)), new StreamResult(result));
            return result.toString();
        } catch (TransformerException e) {
            throw RestoException.wrap(e).format("Unable to render indicator '%s'", indicator.getName());
        }
    }
}
