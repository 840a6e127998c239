/*
 * Exposes measure units as a read-only REST resource under "common", producing XML or JSON. The
 * constructor builds a PersistedEntityServiceHelper that pairs MeasureUnit with MeasureUnitDto
 * through MeasureUnitMapper. The GET method only supplies a revision filter and the deleted flag
 * to that helper.
 */
package resto.api.v1.common;

import java.util.Collection;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import resto.api.util.PersistedEntityServiceHelper;
import resto.back.store.MeasureUnit;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

@Path("common")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class CommonApiService {

    private PersistedEntityServiceHelper<MeasureUnit, MeasureUnitDto> measureUnitHelper;

    public CommonApiService(){
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        measureUnitHelper = new PersistedEntityServiceHelper<>(
                MeasureUnit.class, MeasureUnitDto.class,
                new MeasureUnitDto.MeasureUnitMapper(entityManager), entityManager);
    }


    // Keeps units whose revision is strictly greater than revisionFrom. With the default of -1,
    // any unit with revision 0 or more passes. includeDeleted is a Boolean, so it is null when the
    // parameter is omitted, and it is passed on unchanged.
    @GET
    @Path("measureUnits")
    public Collection<MeasureUnitDto> mainUnitList(@QueryParam("includeDeleted") Boolean includeDeleted,
                                                   @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        return measureUnitHelper.list(unit -> {
            // A null unit is filtered out rather than throwing.
            return unit != null && unit.getRevision() > revisionFrom;
        }, includeDeleted);
    }

}
