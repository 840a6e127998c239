/*
 * A swiped card recognized as the pass of a user.
 */
package resto.front.card_processing;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public class AuthCard extends BaseCard {

    @NotNull
    private final User user;

    /**
     * No-argument constructor for the data framework; it leaves user null despite the NotNull
     * mark, so getUser returns null on an instance made this way.
     */
    @ConstructorWithoutArgs
    protected AuthCard() {
        user = null;
    }

    public AuthCard(@NotNull User user) {
        this.user = user;
    }

    @NotNull
    public User getUser() {
        return user;
    }
}
