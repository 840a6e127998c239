/*
 * Implements CrmMappingsDao with every operation (queries, bulk delete and count alike) throwing
 * UnsupportedOperationException without reading its arguments, so a caller reaching this class
 * through the interface gets an unchecked exception rather than a collection, a mapping, null or a
 * number.
 */
package resto.crm.counteragents.dao;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.AbstractCrmCardMapping;
import resto.crm.counteragents.processor.AbstractCrmPersonWithCardMapping;

public class DbCrmMappingsDao implements CrmMappingsDao {
    @NotNull
    @Override
    public <T extends AbstractCrmPersonWithCardMapping> Collection<T> getMappingsByPerson(@NotNull Class<T> cls, @NotNull CrmPerson crmPerson) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends AbstractCrmPersonWithCardMapping> T tryGetMappingByPerson(@NotNull Class<T> cls, @NotNull CrmPerson crmPerson) {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public <T extends AbstractCrmCardMapping> Collection<T> getMappingsByCard(@NotNull Class<T> cls, @NotNull CrmCard crmCard) {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public <T extends AbstractCrmCardMapping> Collection<T> getCardMappingsByPerson(@NotNull Class<T> cls, @NotNull CrmPerson crmPerson) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends AbstractCrmCardMapping> T tryGetSingleMappingByCard(@NotNull Class<T> cls, @NotNull CrmCard crmCard) {
        throw new UnsupportedOperationException();
    }

    /**
     * The bulk operations fail the same way, so nothing is deleted and no count is produced before
     * the exception.
     */
    @Override
    public void deleteAllMappings() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int countAll() {
        throw new UnsupportedOperationException();
    }
}
