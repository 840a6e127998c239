/*
 * Mutable holder for the external PIN used to ask for employee information, set after
 * construction.
 */
package resto.iikonet.employees;

import org.jetbrains.annotations.NotNull;

public class EmployeeInfoRequest {
    @NotNull
    String externalPin;

    @NotNull
    public String getExternalPin() {
        return externalPin;
    }

    public void setExternalPin(@NotNull String externalPin) {
        this.externalPin = externalPin;
    }
}
