/*
 * Builds outgoing EGAIS request DTOs from internal query entities. Every parameter-based query
 * yields a QueryParameters holding exactly one Parameters block. That block is filled through
 * addParameter, either from the entity's parameter map or from a single entity field. The
 * remaining two builders copy single fields into their own DTO types. No state is kept between
 * calls.
 */
package resto.external.egais.transfer.handlers;

import org.jetbrains.annotations.NotNull;

import resto.external.egais.dto.generated.FormatType;
import resto.external.egais.dto.generated.InfoVersionTTN;
import resto.external.egais.dto.generated.Parameter;
import resto.external.egais.dto.generated.QueryFormF1F2;
import resto.external.egais.dto.generated.QueryParameters;
import resto.external.egais.model.entities.EgaisAbstractQuery;
import resto.external.egais.model.entities.EgaisQueryFormA;
import resto.external.egais.model.entities.EgaisQueryNotAnsweredInvoices;
import resto.external.egais.model.entities.EgaisQueryOrganization;
import resto.external.egais.model.entities.EgaisQueryParameter;
import resto.external.egais.model.entities.EgaisQueryResendInvoice;
import resto.external.egais.model.markinfo.EgaisMarkBalanceQuery;

public class EgaisQueryAssemblers {

    /**
     * Adds one parameter per map entry, in the map's iteration order; an empty map yields one
     * empty Parameters block.
     */
    public static QueryParameters assembleQuery(EgaisAbstractQuery<?> query) {
        QueryParameters.Parameters parameters = new QueryParameters.Parameters();
        QueryParameters qp = new QueryParameters();
        qp.getParameters().add(parameters);
        query.getParameters().entrySet().stream()
                .forEach(entry -> addParameter(parameters, entry.getKey(), entry.getValue()));
        return qp;
    }

    /**
     * Same building as assembleQuery, typed for mark balance queries; documents created by the
     * mark reply handlers carry the BY_FORM2 and BY_CATERING entries.
     */
    public static QueryParameters assembleMarkQuery(EgaisMarkBalanceQuery query) {
        QueryParameters.Parameters parameters = new QueryParameters.Parameters();
        QueryParameters qp = new QueryParameters();
        qp.getParameters().add(parameters);
        query.getParameters().entrySet().stream()
                .forEach(entry -> addParameter(parameters, entry.getKey(), entry.getValue()));
        return qp;
    }

    public static QueryParameters assembleResendInvoiceQuery(EgaisQueryResendInvoice query) {
        QueryParameters.Parameters parameters = new QueryParameters.Parameters();
        QueryParameters qp = new QueryParameters();
        qp.getParameters().add(parameters);

        // Sends only the waybill reg id; the query's other fields are not included in the request.
        addParameter(parameters, EgaisQueryParameter.BY_WB_REG_ID.getCode(), query.getWbRegId());
        return qp;
    }

    public static QueryParameters assembleNotAnsweredInvoicesQuery(EgaisQueryNotAnsweredInvoices query) {
        QueryParameters.Parameters parameters = new QueryParameters.Parameters();
        QueryParameters qp = new QueryParameters();
        qp.getParameters().add(parameters);

        addParameter(parameters, EgaisQueryParameter.BY_CODE.getCode(), query.getConsignee());
        return qp;
    }

    /**
     * Appends to the block's list, so a repeated name yields two separate parameters instead of
     * replacing the first.
     */
    private static void addParameter(@NotNull QueryParameters.Parameters parameters, @NotNull String name, @NotNull String value) {
        Parameter parameter = new Parameter();
        parameter.setName(name);
        parameter.setValue(value);
        parameters.getParameter().add(parameter);
    }

    public static InfoVersionTTN assembleInfoVersionTtn(EgaisQueryOrganization query) {
        InfoVersionTTN infoVersionTtn = new InfoVersionTTN();

        infoVersionTtn.setClientId(query.getSourceRarId());
        // The version's EGAIS code must match a FormatType value; a generated enum's fromValue
        // rejects unknown codes with IllegalArgumentException.
        infoVersionTtn.setWBTypeUsed(FormatType.fromValue(query.getVersionQuery().getEgaisCode()));

        return infoVersionTtn;
    }

    public static QueryFormF1F2 assembleQueryForm1(EgaisQueryFormA query) {
        QueryFormF1F2 queryFormF1F2 = new QueryFormF1F2();

        // Only the A reg id is sent.
        queryFormF1F2.setFormRegId(query.getaRegId());

        return queryFormF1F2;
    }
}
