/*
 * JAX-WS client of the cloud service's license query service. It has no WSDL of its own: the
 * port is built from the annotated interface and the caller sets the endpoint address.
 */
package resto.licensing.client;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class IikoBizLicenseQueryController extends Service {
    static final String NAMESPACE = "http://tempuri.org/";

    private static final QName SERVICE_NAME = new QName(NAMESPACE, "IikoBizLicenseQueryController");
    private static final QName BASIC_HTTP_PORT_NAME = new QName(NAMESPACE, "BasicHttpBinding_IIikoBizLicenseQueryService");

    public IikoBizLicenseQueryController() {
        super((URL) null, SERVICE_NAME);
    }

    public IIikoBizLicenseQueryService getBasicHttpBindingIIikoBizLicenseQueryService() {
        return getPort(BASIC_HTTP_PORT_NAME, IIikoBizLicenseQueryService.class);
    }
}
