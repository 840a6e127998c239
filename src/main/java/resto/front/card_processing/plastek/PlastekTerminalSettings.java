/*
 * Settings of one point of sale at the Plastek host: the terminal id, the login and the password
 * the point's operations are made with.
 */
package resto.front.card_processing.plastek;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class PlastekTerminalSettings {

    @Nullable
    private String terminalId;
    @Nullable
    private String login;
    @Nullable
    private String password;

    @ConstructorWithoutArgs(publicInSharp = true)
    public PlastekTerminalSettings() {
    }

    @Nullable
    public String getTerminalId() {
        return terminalId;
    }

    @Nullable
    public String getLogin() {
        return login;
    }

    @Nullable
    public String getPassword() {
        return password;
    }
}
