/*
 * Kind of data uploaded to the cloud service, sent with the upload authorization request under
 * its wire name.
 */
package resto.iikonet;

import org.jetbrains.annotations.NotNull;

public enum UploadType {
    NOMENCLATURE_UPLOAD("nomenclatureUpload"),
    CITIES_UPLOAD("citiesUpload"),
    CUSTOMERS_UPLOAD("customersUpload");

    @NotNull
    private final String name;

    UploadType(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
