/*
 * Implements CrmPersonDao with every method throwing UnsupportedOperationException, so updating a
 * person with its cards, listing, deleting all persons and counting never touch any store through
 * this class and always end in an unchecked exception.
 */
package resto.crm.counteragents.dao;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;

public class DbCrmPersonDao implements CrmPersonDao {
    @NotNull
    @Override
    public CrmPerson updateCrmPerson(@NotNull CrmPerson personPattern, @NotNull Set<CrmCard> cardToSaveOrUpdate) {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public Collection<CrmPerson> getAllPersons() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteAllPersons() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int countAll() {
        throw new UnsupportedOperationException();
    }
}
