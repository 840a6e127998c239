/*
 * EGAIS exchange format: the parameters of a query to EGAIS (directories, balances, resends).
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Two levels of lists: each Parameters element groups its own repeated Parameter elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryParameters", namespace = "http://fsrar.ru/WEGAIS/QueryParameters", propOrder = {"parameters"})
public class QueryParameters {

    // Each list entry marshals as a separate Parameters element, in list order.
    @XmlElement(name = "Parameters", namespace = "http://fsrar.ru/WEGAIS/QueryParameters")
    protected List<QueryParameters.Parameters> parameters;

    // Creates the list on first call and returns the live list, not a copy. No setter exists, so
    // callers add entries through this list. One call on an empty object leaves an empty list in
    // place of null.
    public List<QueryParameters.Parameters> getParameters() {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        return parameters;
    }

    // The empty type name makes this an anonymous type that is usable only as the Parameters
    // element of this class.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/QueryParameters", propOrder = {"parameter"})
    public static class Parameters {

        @XmlElement(name = "Parameter", namespace = "http://fsrar.ru/WEGAIS/QueryParameters")
        protected List<Parameter> parameter;

        // Same lazy, live-list pattern: add Parameter entries to the returned list.
        public List<Parameter> getParameter() {
            if (parameter == null) {
                parameter = new ArrayList<>();
            }
            return parameter;
        }
    }
}
