/*
 * Lists driver kinds, each paired with a fixed name string that getDriverTypeName returns.
 */
package resto.front;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public enum DriverType {
    CAS_SCALE("CASScaleDriver"),
    MASSA_SCALE("MassaScaleDriver"),
    SHTRIH_SCALE("ShtrihScaleDriver"),
    SHTRIH_PRINT_SCALE("ShtrihPrintScaleDriver"),
    DIGI_SCALE("DigiScaleDriver"),
    SPARK_CASHREGISTER("SparkDriver"),
    SPARK_FN_CASHREGISTER("SparkFnDriver")
    ;

    public @org.jetbrains.annotations.NotNull String getDriverTypeName() {
        return driverTypeName;
    }

    /**
     * Marked with both NotNull annotations. Each constant supplies a non-null literal, so the
     * getter never returns null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String driverTypeName;

    DriverType(@org.jetbrains.annotations.NotNull String driverTypeName) {
        this.driverTypeName = driverTypeName;
    }
}
