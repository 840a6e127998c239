/*
 * Wraps a single phone string; CustomerSearcher unwraps a list of these with getPhone before
 * querying.
 */
package resto.customer;

import org.jetbrains.annotations.NotNull;

public class CustomerPhoneDto {
    @NotNull
    private String phone;

    public CustomerPhoneDto(@NotNull String phone) {
        this.phone = phone;
    }

    @NotNull
    public String getPhone() {
        return phone;
    }

    public void setPhone(@NotNull String phone) {
        this.phone = phone;
    }
}
