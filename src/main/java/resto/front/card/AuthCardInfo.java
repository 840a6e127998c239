/*
 * What a front needs to authorize a user by card or pin: the user id, the hash of the card slip
 * and, only when it may be sent, the pin.
 */
package resto.front.card;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class AuthCardInfo {

    private Guid userId;
    @NotNull
    private String slipHash;
    @Nullable
    private String pin;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AuthCardInfo() {
        this.slipHash = "";
    }

    public AuthCardInfo(Guid userId, @NotNull String slipHash, @Nullable String pin) {
        this.userId = userId;
        this.slipHash = slipHash;
        this.pin = pin;
    }

    public Guid getUserId() {
        return userId;
    }

    @NotNull
    public String getSlipHash() {
        return slipHash;
    }

    @Nullable
    public String getPin() {
        return pin;
    }
}
