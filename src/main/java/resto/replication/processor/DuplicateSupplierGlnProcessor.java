/*
 * Guards supplier import against GLN collisions by looking the GLN up through UsersDao and
 * comparing ids. A clash throws a DisplayableException instead of returning an action, which stops
 * processing of this entity.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.employees.dao.UsersDao;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;

/**
 * При импорте поставщика проверяем, что его GLN не совпадает с GLN другого уже существующего поставщика.
 */
public class DuplicateSupplierGlnProcessor extends AbstractDataProcessor<User> {

    public DuplicateSupplierGlnProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final User supplier, ReplicationContext replicationContext) {
        String gln = supplier.getGln();
        // The check runs only on import and only for a non-null GLN; every other case falls
        // through to REPLICATE.
        if (isImporting(replicationContext) && gln != null) {
            final UsersDao dao = RestoServiceLocator.get(UsersDao.class);
            // A hit with the same id as the incoming supplier is that supplier's own stored copy,
            // so it is not treated as a duplicate.
            User existing = dao.getUserByGln(gln);
            // этот gln уже занят другим поставщиком
            if (existing != null && !existing.getId().equals(supplier.getId())) {
                // The localized message names both suppliers by name and code plus the GLN, and
                // the log text adds the defaultToString output of each.
                throw DisplayableException.message(RestoServerErrors.DuplicateSupplierGln, supplier.getName(),
                                                   supplier.getCode(), existing.getName(), existing.getCode(), gln)
                                          .format("Suppliers cannot have the same GLN '%s'. Replicated supplier: %s, existing: %s",
                                                  gln, supplier.defaultToString(), existing.defaultToString());
            }
        }
        // иначе импортируем без проблем
        return EntityReplicationAction.REPLICATE;
    }
}
