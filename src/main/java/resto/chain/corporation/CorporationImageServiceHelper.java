/*
 * Saves and removes the images carried by a corporation settings request: the corporation's icon
 * and background, and the signatures of the official employees of legal entities sent in the same
 * request (by legal entity id and position). New images are stored first and the entities are
 * pointed at them afterwards; removed signatures are deleted and cleared on the employees.
 */
package resto.chain.corporation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.images.ImageService;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageRequest;
import resto.chain.corporation.dto.CorporationSettingsRequest;
import resto.db.ByValue;
import resto.db.Guid;

final class CorporationImageServiceHelper {

    private CorporationImageServiceHelper() {
    }

    /**
     * Сохраняет новые подписи и возвращает, каким официальным лицам какое изображение назначить.
     */
    @NotNull
    static Map<OfficialEmployee, Guid> saveOfficialEmployeesSignatures(@NotNull CorporationSettingsRequest request) {
        Map<OfficialEmployee, Guid> result = new HashMap<>();
        if (request.getOfficialEmployeesSignatures() == null) {
            return result;
        }
        for (Map.Entry<Guid, Map<OfficialEmployeeRole, SavedImageRequest>> jurPersonEntry : request.getOfficialEmployeesSignatures().entrySet()) {
            JurPerson jurPerson = findJurPerson(request, jurPersonEntry.getKey());
            if (jurPerson == null) {
                continue;
            }
            for (Map.Entry<OfficialEmployeeRole, SavedImageRequest> signature : jurPersonEntry.getValue().entrySet()) {
                OfficialEmployee employee = jurPerson.getOfficialEmployee(signature.getKey());
                if (employee != null) {
                    ImageService.saveOrUpdateImage(signature.getValue());
                    result.put(employee, signature.getValue().getImageId());
                }
            }
        }
        return result;
    }

    /**
     * Сохраняет новые иконку и фон корпорации.
     */
    static void saveCorporationImages(@NotNull CorporationSettingsRequest request) {
        if (request.getCorporationIcon() != null) {
            ImageService.saveOrUpdateImage(request.getCorporationIcon());
        }
        if (request.getCorporationBackgroundImage() != null) {
            ImageService.saveOrUpdateImage(request.getCorporationBackgroundImage());
        }
    }

    /**
     * Назначает корпорации сохраненные иконку и фон.
     */
    static void setCorporationImages(@NotNull CorporationSettingsRequest request) {
        if (request.getCorporationIcon() != null) {
            CorporationService.getCorporation().setIconImage(new SavedImageInfo(request.getCorporationIcon().getImageId()));
        }
        if (request.getCorporationBackgroundImage() != null) {
            CorporationService.getCorporation().setBackgroundImage(new SavedImageInfo(request.getCorporationBackgroundImage().getImageId()));
        }
    }

    /**
     * Удаляет подписи указанных официальных лиц.
     */
    static void deleteOfficialEmployeesSignatures(@NotNull CorporationSettingsRequest request) {
        if (request.getOfficialEmployeesSignaturesToDelete() == null) {
            return;
        }
        for (Map.Entry<Guid, Set<OfficialEmployeeRole>> jurPersonEntry : request.getOfficialEmployeesSignaturesToDelete().entrySet()) {
            JurPerson jurPerson = findJurPerson(request, jurPersonEntry.getKey());
            if (jurPerson == null) {
                continue;
            }
            for (OfficialEmployeeRole role : jurPersonEntry.getValue()) {
                OfficialEmployee employee = jurPerson.getOfficialEmployee(role);
                if (employee != null && employee.getSignatureImage() != null) {
                    ImageService.deleteImage(employee.getSignatureImage().getImageId());
                    employee.setSignatureImage(null);
                }
            }
        }
    }

    @Nullable
    private static JurPerson findJurPerson(@NotNull CorporationSettingsRequest request, @NotNull Guid jurPersonId) {
        if (request.getEntities() == null) {
            return null;
        }
        for (ByValue<CorporatedEntity> entity : request.getEntities()) {
            if (entity.value() instanceof JurPerson && jurPersonId.equals(entity.value().getId())) {
                return (JurPerson) entity.value();
            }
        }
        return null;
    }
}
