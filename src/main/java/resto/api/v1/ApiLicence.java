/*
 * REST resource that gives back the licence connection an API token holds ("logout"): the
 * connection named by the token is released to the licence and the token stops working. It is
 * one of ApiAccessFilter's excluded resources, so a token whose session data is already gone can
 * still be released; it needs no other check, as it only frees a connection.
 */
package resto.api.v1;

import java.util.Collections;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

import resto.RestoException;
import resto.db.Guid;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.utils.log4j.RestoLogger;

@Path("logout")
@Produces("text/plain")
public class ApiLicence {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @GET
    public String logout(@QueryParam(ApiAccessFilter.ACCESS_TOKEN_NAME) String token) {
        return release(token);
    }

    @POST
    public String logoutPost(@QueryParam(ApiAccessFilter.ACCESS_TOKEN_NAME) String token) {
        return release(token);
    }

    private static String release(String token) {
        if (StringUtils.isBlank(token)) {
            throw newBadRequest(String.format("API access token expected in \"%s\" request parameter", ApiAccessFilter.ACCESS_TOKEN_NAME));
        }
        final Guid connectionId;
        try {
            connectionId = Guid.parseUUID(token.trim());
        } catch (RestoException e) {
            throw newBadRequest(String.format("Wrong %s value: %s", ApiAccessFilter.ACCESS_TOKEN_NAME, token));
        }
        // Only REST API connections are released here, so no other client's connection can be
        // dropped through this resource.
        if (connectionId == null || !LicenseService.isValidConnectionIdForModule(connectionId, ModuleId.REST_API.getValue())) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.TEXT_PLAIN + "; charset=UTF-8")
                    .entity("Token is expired or invalid")
                    .build());
        }
        LicenseService.releaseConnections(Collections.singleton(connectionId));
        // Drops the auth data of connections that are no longer valid, this one included.
        ApiAuth.clean();
        LOG.info.format("API access token released: %s", connectionId);
        return connectionId.format();
    }

    private static WebApplicationException newBadRequest(String message) {
        return new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .type(MediaType.TEXT_PLAIN + "; charset=UTF-8")
                .entity(message)
                .build());
    }
}
