/*
 * Holds the data for registering a new organization together with its administrator account. A CRM
 * id is passed up to UploadRequest, and six strings are set once in the constructor and only read
 * back through getters. IikoBizRestRegistrationClient fills it from a registration DTO and
 * serializes it to JSON as the request body.
 */
package resto.iikonet.iikoBizRegistration;

import org.jetbrains.annotations.NotNull;

import resto.iikonet.UploadRequest;

public class IikoBizRegistrationRequest extends UploadRequest {

    private final String  organizationName;
    private final String  organizationAddress;
    private final String  userName;
    private final String  userEmail;
    private final String  userPassword;
    private final String  currencyIsoName;

    public IikoBizRegistrationRequest(
            @NotNull String  crmId,
                     String  organizationName,
                     String  organizationAddress,
                     String  userName,
                     String  userEmail,
                     String  userPassword,
                     String  currencyIsoName) {
        // Only crmId goes to the superclass, with null as its second argument. The other values
        // may be null, since only crmId is annotated @NotNull.
        super(crmId, null);
        this.organizationName = organizationName;
        this.organizationAddress = organizationAddress;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPassword = userPassword;
        this.currencyIsoName = currencyIsoName;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getOrganizationAddress() {
        return organizationAddress;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getCurrencyIsoName() {
        return currencyIsoName;
    }
}
