/*
 * Event loader for AccountingTransaction that changes two behaviours. For product writeoff
 * transactions with a backup, the revision increment mode comes from RestoProperties, and every
 * other case falls back to the parent. It also decides which transaction ids join the database
 * GUID filter: the type must be in TransactionType.getReplicatedTypes() and outside
 * EXCLUDED_TYPES. loadIdsForDbGuidsFilter applies that rule as a bulk query and
 * getGuidForDbGuidsFilter applies it to one entity, so the two must stay in step.
 */
package resto.back.accounting;

import java.util.EnumSet;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.store.ProductWriteoffTransaction;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.RestrictionUtils;
import resto.db.hibernate.TypedProjection;
import resto.db.loaders.RevisionIncrementMode;
import resto.event.RestoEventLoader;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;

public class AccountingTransactionLoader extends RestoEventLoader<AccountingTransaction> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * These types stay out of the GUID filter even when replicated; both the query and the
     * per-entity check subtract them.
     */
    private static final EnumSet<TransactionType> EXCLUDED_TYPES = EnumSet.of(
        TransactionType.SESSION_WRITEOFF,
        TransactionType.OUTGOING_INVOICE,
        TransactionType.WRITEOFF,
        TransactionType.PRODUCTION,
        TransactionType.TRANSFER,
        TransactionType.SALES_RETURN_WRITEOFF
    );

    /**
     * The configured mode is read here only to log it when it differs from NEED_UPDATE;
     * getRevisionIncrementMode reads the property again on every call.
     */
    public AccountingTransactionLoader() {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        RevisionIncrementMode revisionIncrementMode = restoProperties.getDbRevisionIncrementModeForProductWriteoffTransactions();

        if (revisionIncrementMode != RevisionIncrementMode.NEED_UPDATE) {
            LOG.info(String.format("%s revision increment mode: %s",
                    ProductWriteoffTransaction.class.getSimpleName(), revisionIncrementMode));
        }
    }

    @NotNull
    @Override
    public RevisionIncrementMode getRevisionIncrementMode(@NotNull AccountingTransaction entity,
                                                          @Nullable ByValue<AccountingTransaction> backup,
                                                          @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld,
                                                          @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
        // Only product writeoff transactions that come with a backup use the configured mode;
        // without a backup, or for other types, the parent's rule decides.
        if (entity instanceof ProductWriteoffTransaction && backup != null) {
            RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            return restoProperties.getDbRevisionIncrementModeForProductWriteoffTransactions();
        } else {
            return super.getRevisionIncrementMode(entity, backup, revisionKeepOld, revisionResetToZero);
        }
    }

    public List<Guid> loadIdsForDbGuidsFilter(@NotNull Session hibernateSession) {
        // Selects rows whose type is replicated and not excluded, with the recompile option added
        // to the query.
        Criteria criteria = hibernateSession.createCriteria(getDataClass())
                .add(AccountingTransaction.TYPE.isIn(TransactionType.getReplicatedTypes()))
                .add(AccountingTransaction.TYPE.isNotIn(EXCLUDED_TYPES))
                .add(RestrictionUtils.OPTION_RECOMPILE_CRITERION);

        // The projection selects both id and type, but transformResult keeps only index 0, the id,
        // because appendTo adds the id first.
        TypedProjection<Guid> idProjection = new TypedProjection<Guid>() {
            @Override
            public void appendTo(ProjectionList projectionList) {
                projectionList.add(Entity.ID.value());
                projectionList.add(AccountingTransaction.TYPE.value());
            }

            @Nullable
            @Override
            public Guid transformResult(List<Object> objects) {
                return (Guid) objects.get(0);
            }
        };

        return ProjectionBuilder.list(criteria, idProjection);
    }

    @Nullable
    @Override
    public Guid getGuidForDbGuidsFilter(@NotNull AccountingTransaction entity) {
        TransactionType transactionType = entity.getType();
        // Returning null leaves the entity out of the filter, matching the rows the bulk query
        // skips.
        if (TransactionType.getReplicatedTypes().contains(transactionType) && !EXCLUDED_TYPES.contains(transactionType)) {
            return entity.getId();
        } else {
            return null;
        }
    }
}
