/*
 * Error answer of the JSON geocoding service, with the description of what went wrong. Filled by
 * Gson.
 */
package resto.front.delivery.geocode;

public class TrnGeocodeErrorResponse {

    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }
}
