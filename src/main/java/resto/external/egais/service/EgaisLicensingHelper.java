/*
 * Guards the EGAIS UTM exchange with licence and configuration checks, and says whether documents
 * may be deleted from UTM. The assert methods act as gates: each returns normally when its check
 * passes and otherwise throws a DisplayableException carrying a localized server error. Licence
 * checks go to LicenseService, by module id or by briefly taking a licence connection for one FS
 * RAR id. Configuration checks read two optional id sets from RestoProperties, where a null set
 * means the property was not given.
 */
package resto.external.egais.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.licensing.LicenseConnectionRequest;
import resto.licensing.LicenseConnectionResponse;
import resto.licensing.LicenseConnectionResultType;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.generated.RestoServerErrors;

/**
 * Information операции:
 * функционал, связанный с проверкой лицензии на ЕГАИС
 */
public class EgaisLicensingHelper {
    /**
     * Проверяет что модуль ЕГАИС UTM лицензирован
     *
     * @throws DisplayableException
     */
    public static void assertEgaisIsLicensed() {
        // Only the presence of the module is checked here; no particular FS RAR id is involved.
        boolean EgaisLoaded = LicenseService.isModulePresent(ModuleId.EGAIS_UTM_SUPPORT.getValue());
        if (!EgaisLoaded) {
            throw DisplayableException.error(RestoServerErrors.EgaisUtmExchangeNotLicensed);
        }
    }

    /**
     * Проверяет что ФС РАР ID из UTM-сообщения лицензирован
     *
     * @throws DisplayableException
     */
    public static void assertFsRarIdIsLicensed(@NotNull String fsRarId) {
        // A fresh id names this one-off connection request, so the same id can be handed back when
        // the connection is released.
        final Guid connectionId = Guid.next();
        final LicenseConnectionRequest connectionRequest = new LicenseConnectionRequest(connectionId,
                ModuleId.EGAIS_UTM_SUPPORT.getValue(), fsRarId);
        final LicenseConnectionResponse connectionResponse = LicenseService.getConnections(
                Arrays.asList(connectionRequest));

        final boolean isEgaisFsRarIdLoaded =
                connectionResponse.getType() == LicenseConnectionResultType.SUCCESS;

        // On success, the connection that was taken only for this check is released at once, so
        // the check does not keep holding a licence connection.
        if (isEgaisFsRarIdLoaded) {
            LicenseService.releaseConnections(Collections.singleton(connectionId));
            return;
        }

        throw DisplayableException.error(RestoServerErrors.EgaisUtmFsRarIdIsNotLicensed, fsRarId);
    }

    /**
     * Проверяет что ID UTM-ЕГАИС соединения включен для данного инстанса.
     *
     * @throws DisplayableException
     */
    public static void assertFsRarIdIsEnabled(@NotNull String fsRarId) {
        final Set<String> egaisExchangeEnabled = RestoServiceLocator.get(RestoProperties.class).getEgaisExchangeEnabled();
        final Set<String> egaisExchangeDeleteFromUtm = RestoServiceLocator.get(RestoProperties.class)
                .getEgaisExchangeDeleteDocumentsFromUtm();

        // A null set means no whitelist is configured, and every id passes this step. A non-null
        // set, even an empty one, admits only the ids it lists.
        if (egaisExchangeEnabled != null && !egaisExchangeEnabled.contains(fsRarId)) {
            String msg = "Connection is not in egais-exchange-enabled: %s not in %s";
            throw DisplayableException.message(RestoServerErrors.EgaisUtmFsRarIdIsNotWhiteListed, fsRarId)
                    .format(msg, fsRarId, egaisExchangeEnabled);
        }

        // In developer sandbox mode the exchange stays off unless both properties are set. The
        // message shows the property lines to add, with this id filled into
        // egais-exchange-enabled.
        if (LicenseService.isDeveloperSandboxMode() && (egaisExchangeEnabled == null || egaisExchangeDeleteFromUtm == null)) {
            String msgRef = "To enable it please add new resto.properties:%n" +
                    "egais-exchange-enabled=%s%n" +
                    "egais-exchange-delete-documents-from-utm=false";

            throw DisplayableException.message(RestoServerErrors.EgaisUtmExchangeDisabledForDeveloperSandboxMode)
                    .format("Exchange disabled for developer sandbox mode by default. " + msgRef, fsRarId);
        }
    }

    /**
     * Если флаг egais-exchange-delete-documents-from-utm задан и не содержит ID соединения, не удаляем документы
     * из UTM на которых вернули не верный статус или упал exception при обработке.
     * <p>
     * Если флаг не выставлен, удаление документов работает для всех ID UTM-ЕГАИС соединений.
     *
     * @param fsRarId  ID UTM-ЕГАИС соединения
     * @return можно ли удалять документ из UTM, если получен ответ не accpeted или исключение при обработке
     */
    public static boolean isDocumentDeletionAllowed(@NotNull String fsRarId) {
        final Set<String> egaisExchangeDeleteDocumentsFromUtm = RestoServiceLocator.get(RestoProperties.class)
                .getEgaisExchangeDeleteDocumentsFromUtm();

        // If the property is absent, deletion is allowed for every connection. For example, with
        // the set {A}, id A returns true and id B returns false.
        if (egaisExchangeDeleteDocumentsFromUtm == null) {
            return true;
        }

        return egaisExchangeDeleteDocumentsFromUtm.contains(fsRarId);
    }
}
