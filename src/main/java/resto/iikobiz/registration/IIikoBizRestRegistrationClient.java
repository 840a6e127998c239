/*
 * Registers the organization in the cloud service.
 */
package resto.iikobiz.registration;

import org.jetbrains.annotations.NotNull;

public interface IIikoBizRestRegistrationClient {

    IikoBizRegistrationStatus sendRegistrationRequestToIikoBiz(@NotNull IikoBizRegistrationDto request, String crmId);
}
