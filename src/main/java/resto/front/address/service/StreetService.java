/*
 * Remote operations registered under the name street for finding, listing, reading, saving and
 * soft-deleting streets. Search goes through StreetSearcher and everything else through StreetDao,
 * both fetched from RestoServiceLocator on each call. The writing operations are marked UsesDB
 * write=true, and no operation sends entity updates or waits for a flush.
 */
package resto.front.address.service;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;

@RemoteService(name = "street")
@SuppressWarnings("unused")
public class StreetService {

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    @UsesDB(requiresSync = false)
    @Nullable
    public static Street searchStreet(@Arg("request") @NotNull StreetSearchRequest searchRequest) {
        // The request is unpacked field by field; the searcher's precedence, not the request,
        // decides which criterion is used.
        StreetSearcher searcher = RestoServiceLocator.get(StreetSearcher.class);
        return searcher.searchStreet(
                searchRequest.getClassifierId(),
                searchRequest.getId(),
                searchRequest.getCity(),
                searchRequest.getName()
        );
    }

    /**
     * Возвращает все улицы.
     *
     * @param ifChangedSince Последняя известная ревизия
     * @return Все существующие улицы
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @NotNull
    @ApiVisibleMethod
    public static Collection<Street> getStreets(@Arg("revision") int ifChangedSince) {
        // The revision is passed through unchanged, and any filtering by it is done inside
        // StreetDao.getAllStreets.
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        return streetDao.getAllStreets(ifChangedSince);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @NotNull
    public static Street getStreet(@Arg("streetId") @NotNull Guid streetId) {
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        return streetDao.getStreetById(streetId);
    }

    /**
     * Сохраняет улицу
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void saveStreet(@Arg("street") @NotNull Street street) {
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        // Looks for a street with the same name in the same city to detect a duplicate before
        // saving.
        Street s = streetDao.getByName(street.getName(), street.getCity());
        // Check for doubling streets
        if (s == null || s.getId().equals(street.getId())) {
            // Reached when no namesake exists or the namesake has this street's id, so editing a
            // street without renaming it succeeds; a different street with the same name and city
            // raises the displayable error instead.
            streetDao.mergeStreet(street);
        } else {
            throw DisplayableException.error(RestoServerErrors.Delivery_street_with_same_name_already_exist);
        }
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void setStreetDeleted(@Arg("streetId") @NotNull Guid streetId,
                                        @Arg("deleted") boolean deleted) {
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        // The flag is changed on the loaded entity and then saved explicitly through the DAO.
        Street street = streetDao.getStreetById(streetId);
        street.setDeleted(deleted);
        streetDao.saveOrUpdateStreet(street);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void setStreetsDeleted(@Arg("streetId") @NotNull Collection<Guid> streetsIds,
                                         @Arg("deleted") boolean deleted) {
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        // Each id is loaded, flagged and saved on its own, so a repeated id is just processed
        // twice.
        for (Guid streetId : streetsIds) {
            Street street = streetDao.getStreetById(streetId);
            street.setDeleted(deleted);
            streetDao.saveOrUpdateStreet(street);
        }
    }
}
