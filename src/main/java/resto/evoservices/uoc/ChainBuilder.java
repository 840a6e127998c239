/*
 * Chain-level form of the UOC package. The DTO is built around the current server's installation
 * id map. The only entities it carries are users, taken one batch at a time and only when user
 * sending is enabled.
 */
package resto.evoservices.uoc;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.evoservices.uoc.dto.ChainUocDto;
import resto.evoservices.uoc.dto.UserUocDto;
import resto.front.User;
import resto.replication.ServerInstance;
import resto.utils.LocalRevisionHelper;

public class ChainBuilder extends BuilderUoc<ChainUocDto> {
    @Override
    @NotNull
    protected ChainUocDto create() {
        return new ChainUocDto(ServerInstance.getCurrent().buildInstallationIdRmsMap());
    }

    @Override
    protected void collectEntities(@NotNull ChainUocDto dto, long mainRevision) {
        if (isSendUsers()) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // The user batch is read and converted inside a single transaction.
            em.runTransacted(() -> {
                List<User> users = getBatch(User.class, mainRevision);
                if (!users.isEmpty()) {
                    // The package revision becomes the last user's local revision, which replaces
                    // the value set in build. When the batch is empty, the revision from build
                    // stays.
                    dto.setRevision(LocalRevisionHelper.getLocalRevision(users.get(users.size() - 1)));
                    dto.setUsers(
                            users.stream()
                                    .map(UserUocDto::convert)
                                    .collect(Collectors.toList()));
                }
            });
        }
    }
}
