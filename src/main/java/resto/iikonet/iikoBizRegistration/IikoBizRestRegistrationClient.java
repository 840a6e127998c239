/*
 * Sends organization registration requests over REST and turns each reply into an
 * IikoBizRegistrationStatus. The target address is computed once at construction from the
 * nomenclature export address. Each call builds an IikoBizRegistrationRequest, serializes it to
 * JSON, gzips it and posts it through the inherited sendInternalGzippedData. It then parses the
 * JSON reply as an IikoBizRegistrationResult. Transport failures and unrecognized fail reasons
 * both become UNKNOWN, so callers cannot tell them apart.
 */
package resto.iikonet.iikoBizRegistration;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.iikobiz.registration.IIikoBizRestRegistrationClient;
import resto.iikobiz.registration.IikoBizRegistrationDto;
import resto.iikobiz.registration.IikoBizRegistrationStatus;
import resto.iikonet.GZipUtil;
import resto.iikonet.IikoNetClientException;
import resto.iikonet.IikoNetRestClient;
import resto.utils.log4j.RestoLogger;

public class IikoBizRestRegistrationClient extends IikoNetRestClient implements IIikoBizRestRegistrationClient {

    @NotNull
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final String registrationAddress;

    public IikoBizRestRegistrationClient(RestoProperties restoProperties) {
        super(restoProperties);
        final String mainUploadAddress = restoProperties.getIikoBizNomenclatureExportAddress();
        // The path is fixed and only the base address comes from RestoProperties. Because it is
        // read once into a final field, a changed property needs a new client.
        registrationAddress = createUploadAddress("rmsExchange/registerOrganization", mainUploadAddress);
    }

    @Override
    public IikoBizRegistrationStatus sendRegistrationRequestToIikoBiz(@NotNull IikoBizRegistrationDto request, String crmId) {

        // A null crmId becomes "0" inside the JSON body, while the raw crmId, possibly null, is
        // what goes to sendInternalGzippedData.
        final IikoBizRegistrationRequest iikoBizRequest = new IikoBizRegistrationRequest(
            crmId != null ? crmId: "0",
            request.getOrganizationName(),
            request.getAddress(),
            request.getAdminName(),
            request.getEmail(),
            request.getPassword(),
            request.getCurrency()
        );

        final String finalRequest = gson.toJson(iikoBizRequest);
        final String response;
        try {
            response = sendInternalGzippedData(registrationAddress, crmId, GZipUtil.compress(finalRequest));
        }
        catch (IikoNetClientException e) {
            LOG.error.format(e, "Registration of iiko.biz organization completed with exception");
            return IikoBizRegistrationStatus.UNKNOWN;
        }

        final IikoBizRegistrationResult result = gson.fromJson(response, IikoBizRegistrationResult.class);

        if (result.isError()) {
            LOG.error.format("Registration of iiko.biz organization completed with error: %s", result.getErrorText());

            final String failReason = result.getRegistrationFailReason();

            // Each check compares the reason with a constant's toString using equalsIgnoreCase, so
            // a reason differing only in letter case still matches. A null or unlisted reason
            // matches none of the three and falls through to UNKNOWN.
            if (IikoBizRegistrationStatus.UNSUPPORTED_CURRENCY.toString().equalsIgnoreCase(failReason)) {
                return IikoBizRegistrationStatus.UNSUPPORTED_CURRENCY;
            }
            else if (IikoBizRegistrationStatus.DUPLICATE_ORGANIZATION_NAME.toString().equalsIgnoreCase(failReason)) {
                return IikoBizRegistrationStatus.DUPLICATE_ORGANIZATION_NAME;
            }
            else if (IikoBizRegistrationStatus.INVALID_PASSWORD_FOR_EXISTING_USER.toString().equalsIgnoreCase(failReason)) {
                return IikoBizRegistrationStatus.INVALID_PASSWORD_FOR_EXISTING_USER;
            }

            return IikoBizRegistrationStatus.UNKNOWN;
        }
        else {
            return IikoBizRegistrationStatus.REGISTRATION_SUCCESS;
        }

    }

}
