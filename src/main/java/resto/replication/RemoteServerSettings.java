/*
 * Where and as whom this server calls another server's services: the server URL and the login
 * and password to sign in with.
 */
package resto.replication;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class RemoteServerSettings {

    @Nullable
    private String url;

    @Nullable
    private String login;

    @Nullable
    private String password;

    protected RemoteServerSettings() {
    }

    public RemoteServerSettings(@Nullable String url, @Nullable String login, @Nullable String password) {
        this.url = url;
        this.login = login;
        this.password = password;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getLogin() {
        return login;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("url", url).add("login", login).toString();
    }
}
