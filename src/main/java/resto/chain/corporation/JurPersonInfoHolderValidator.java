/*
 * Checks the optional codes and bank identifiers of a JurPersonInfoHolder against length limits
 * and a character pattern. Each failure adds its own error to the ValidationInfo, and checking
 * never stops early, so one field can produce two errors.
 */
package resto.chain.corporation;

import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.ValidationInfo;

public class JurPersonInfoHolderValidator
{
    @NotNull
    private final JurPersonInfoHolder jurPersonInfo;

    public JurPersonInfoHolderValidator(final JurPersonInfoHolder jurPersonInfo)
    {
        this.jurPersonInfo = jurPersonInfo;
    }

    public void validate(@NotNull ValidationInfo info)
    {
        final int codesMaxLength = 15;
        final int italyFiscalCodeMaxLength = 16;
        final int ibanMaxLength = 34;
        final int swiftBicMaxLength = 11;

        validateLength(info, LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_OKDP),
                jurPersonInfo.getEconomicActivityClassificationCode(), codesMaxLength);
        validateLength(info, LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_OKPO),
                jurPersonInfo.getBusinessClassificationCode(), codesMaxLength);

        // The accounting reason code limit depends on the licence: a 16-character value passes
        // only when IT_EINVOICE is enabled, and with it disabled the limit is 15.
        final int maxLenght = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.IT_EINVOICE) ? italyFiscalCodeMaxLength : codesMaxLength;
        validateLength(info, LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_KPP),
                jurPersonInfo.getAccountingReasonCode(), maxLenght);
        validateLength(info, LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_IBAN),
                jurPersonInfo.getIban(), ibanMaxLength);
        // IBAN and SWIFT/BIC get both the length check and the pattern check. For example, a
        // 40-character lowercase IBAN adds two errors.
        validatePattern(info, LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_IBAN),
                jurPersonInfo.getIban());
        validateLength(info, LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_SwiftBic),
                jurPersonInfo.getSwiftBic(), swiftBicMaxLength);
        validatePattern(info, LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_SwiftBic),
                jurPersonInfo.getSwiftBic());
        validateLength(info, LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_RegistrationNumber),
                jurPersonInfo.getRegistrationNumber(), codesMaxLength);
    }

    private static void validateLength( @NotNull ValidationInfo info, String name, @Nullable String stringToCheck, int maxLength){
        // A null value counts as absent and is never reported, while an empty string always passes
        // because its length is 0.
        if (stringToCheck == null)
        {
            return;
        }
        if (stringToCheck.length() > maxLength){
            // The message template is formatted twice, first with maxLength and then with the
            // field name. Its second placeholder therefore has to survive the first String.format
            // pass, or that pass will fail for lack of an argument.
            final String codeErrorFormat = String.format(LocalizationUtil.getMessage(RestoServerErrors.ErrorCodesMaxLength), maxLength);
            info.error(String.format(codeErrorFormat, name));
        }
    }

    private static void validatePattern( @NotNull ValidationInfo info, String name, @Nullable String stringToCheck){
        if (stringToCheck == null || Objects.equals(stringToCheck, ""))
        {
            return;
        }
        // matches() needs the whole string to fit the pattern, so only uppercase Latin letters and
        // digits pass. For example, "de89 3704" fails because of its lowercase letters and its
        // space.
        String digitsAndNumbers = "[A-Z0-9]+";
        if(!Pattern.compile(digitsAndNumbers).matcher(stringToCheck).matches())
        {
            final String errorMessage = String.format(LocalizationUtil.getMessage(RestoServerErrors.ErrorCodesPattern), name);
            info.error(errorMessage);
        }
    }

}
