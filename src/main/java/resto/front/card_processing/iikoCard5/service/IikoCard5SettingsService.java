/*
 * Exposes a remote operation that saves IikoCard5Settings while keeping at most one non-deleted
 * settings entity per related type. It loads every non-deleted copy and keeps those whose related
 * type matches the incoming value's. It fails if two or more already match. If exactly one matches
 * under a different id, it moves the incoming value onto that id, so the save overwrites the
 * existing row instead of adding a second one.
 */
package resto.front.card_processing.iikoCard5.service;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.card_processing.iikoCard5.IikoCard5Settings;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "iikoCard5Settings")
public class IikoCard5SettingsService {

    private final static RestoLogger LOG = RestoLogger.getLogger(IikoCard5SettingsService.class);

    @Op
    public static void updateOrCreateIikoCard5Settings(
            @Arg(value = "iikoCard5Settings") @NotNull ByValue<IikoCard5Settings> iikoCard5Settings) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The match uses Guava's null-safe Objects.equal, so an incoming value with a null related
        // type matches only stored settings whose related type is also null.
        List<IikoCard5Settings> existingSettings = em.getAllNotDeletedCopy(IikoCard5Settings.class).stream()
                .filter(s -> Objects.equal(s.getRelatedType(), iikoCard5Settings.value().getRelatedType()))
                .collect(Collectors.toList());
        // More than one match means the store already breaks the one-per-type rule; the operation
        // stops here rather than guess which row to overwrite.
        if (existingSettings.size() > 1) {
            throw RestoException.format("Duplicated IikoCard5Settings for payment type '%s' detected: %s.",
                    iikoCard5Settings.value().getRelatedType(), existingSettings);
        }

        // The list now holds zero or one element, so getOnlyElement cannot throw here; an empty
        // list yields the null default, meaning nothing exists yet for this type.
        IikoCard5Settings originalSettings = Iterables.getOnlyElement(existingSettings, null);
        if (originalSettings != null &&
                !Objects.equal(originalSettings.getId(), iikoCard5Settings.value().getId())) {
            LOG.warn.format("Attempt to save duplicate IikoCard5Settings for %s prevented! " +
                            "Existing entity will be updated instead.%s%n%s",
                    originalSettings.getRelatedType(), originalSettings, iikoCard5Settings.value());
            // Taking over the stored id turns what would be an insert into an update of the
            // existing entity. A differing or absent incoming id is the case handled here.
            iikoCard5Settings.value().setId(originalSettings.getId());
        }

        EntityUtil.saveOrUpdateEntity(iikoCard5Settings);
    }
}
