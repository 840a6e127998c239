/*
 * Login of a user or terminal at the telephone exchange: the extension and its password.
 */
package resto.pbx;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class PbxAuthorizationSettings {

    @Nullable
    private String login;
    @Nullable
    private String password;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PbxAuthorizationSettings() {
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
