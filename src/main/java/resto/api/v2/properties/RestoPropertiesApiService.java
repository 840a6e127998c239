/*
 * Serves GET v2/properties/db-numeric-precision as plain text, returning the numeric precision
 * setting held by the RestoProperties service.
 */
package resto.api.v2.properties;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/**
 * Фасад настроечных параметров ресто
 */
@Path("v2/properties")
@Produces(MediaType.TEXT_PLAIN)
public class RestoPropertiesApiService {

    /**Получение значения свойства {@link RestoProperties#getDbNumericPrecision} */
    @GET
    @Path("/db-numeric-precision")
    public static int getDbNumericPrecision(){
        // The properties object is fetched from the locator on every request rather than held in a
        // field.
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        return properties.getDbNumericPrecision();
    }


}
