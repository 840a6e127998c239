/*
 * Registration data of the cloud service account passed with a license: the user's e-mail (also
 * the login), password, name and phone, from which the server creates that user.
 */
package resto.licensing;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class IikoBizRegistrationInfo {
    private String userEmail;
    @Nullable
    private String password;
    @Nullable
    private String userName;
    @Nullable
    private String phone;

    protected IikoBizRegistrationInfo() {
    }

    public String getUserEmail() {
        return userEmail;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getPhone() {
        return phone;
    }
}
