/*
 * Data for registering the organization in the cloud service: organization name and address, the
 * administrator's name, e-mail and password, and the currency (ISO name).
 */
package resto.iikobiz.registration;

import resto.db.DataClass;

@DataClass
public class IikoBizRegistrationDto {
    private String organizationName;
    private String address;
    private String adminName;
    private String email;
    private String password;
    private String currency;

    protected IikoBizRegistrationDto() {
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getAddress() {
        return address;
    }

    public String getAdminName() {
        return adminName;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getCurrency() {
        return currency;
    }
}
