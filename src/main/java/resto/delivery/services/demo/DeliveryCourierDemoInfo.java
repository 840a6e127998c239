/*
 * Holds the couriers to show and whether demo mode is on, as a plain mutable data object read and
 * written through its getters and setters.
 */
package resto.delivery.services.demo;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.front.User;

@DataClass
public class DeliveryCourierDemoInfo {

    @NotNull
    private List<User> couriers = new ArrayList<>();

    @NotNull
    private Boolean demoModeIsEnabled;

    @NotNull
    public List<User> getCouriers() {
        return couriers;
    }

    public void setCouriers(@NotNull final List<User> couriers) {
        // Stores the caller's list itself, so later changes to that list show here.
        this.couriers = couriers;
    }

    @NotNull
    public Boolean getDemoModeIsEnabled() {
        return demoModeIsEnabled;
    }

    public void setDemoModeIsEnabled(@NotNull final Boolean demoModeIsEnabled) {
        this.demoModeIsEnabled = demoModeIsEnabled;
    }

}
