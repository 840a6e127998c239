/*
 * SOAP port of the cloud service's license query service: reports a restriction value (e.g. the
 * monthly revenue of a demo license) measured on this server.
 */
package resto.licensing.client;

import java.math.BigDecimal;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

@WebService(name = "IIikoBizLicenseQueryService", targetNamespace = IikoBizLicenseQueryController.NAMESPACE)
public interface IIikoBizLicenseQueryService {

    @WebMethod
    void checkRestriction(@WebParam(name = "hwid") String hwid,
                          @WebParam(name = "guid") String guid,
                          @WebParam(name = "companyName") String companyName,
                          @WebParam(name = "restrictionName") String restrictionName,
                          @WebParam(name = "value") BigDecimal value);
}
