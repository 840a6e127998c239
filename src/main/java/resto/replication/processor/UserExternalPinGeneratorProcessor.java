/*
 * During import, gives a user a newly generated external PIN when the stored user is missing or
 * has a blank PIN, then continues with the base processing. The EntityManager used for the lookup
 * is supplied at construction.
 */
package resto.replication.processor;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.web.UsersService;

/**
 *  Если при импорте пользователя нет в БД или у него в БД не задан external_pin, генерирует новый external_pin.
 **/
public class UserExternalPinGeneratorProcessor extends AbstractDataProcessor<User> {

    private final EntityManager entityManager;

    public UserExternalPinGeneratorProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
        if(isImporting(replicationContext)) {
            final User originalEntity = entityManager.get(User.class , entity.getId());
            // isBlank treats null, empty and whitespace-only PINs as missing. A stored non-blank
            // PIN leaves the incoming value untouched, whatever it is.
            if(originalEntity == null || StringUtils.isBlank(originalEntity.getExternalPin())) {
                entity.setExternalPin(UsersService.generateExternalPin());
            }
        }
        return super.processReplicatable(entity, replicationContext);
    }
}
