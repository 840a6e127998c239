/*
 * A saved layout of a store report: its name, the layout text, the user who saved it and whether
 * other users see it too.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public class StoreReportManagerSetup {

    private String name;
    private String layout;
    @Nullable
    private User user;
    private boolean shared;

    @ConstructorWithoutArgs
    protected StoreReportManagerSetup() {
    }

    public StoreReportManagerSetup(@NotNull String name, @NotNull String layout, @Nullable User user, boolean shared) {
        this.name = name;
        this.layout = layout;
        this.user = user;
        this.shared = shared;
    }

    public String getName() {
        return name;
    }

    public String getLayout() {
        return layout;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    public boolean isShared() {
        return shared;
    }
}
