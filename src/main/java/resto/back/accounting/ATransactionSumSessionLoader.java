/*
 * Decides how the database revision is incremented when an ATransactionSumSession is saved. The
 * constructor reads the configured mode for product write-off transactions once and logs it if it
 * is anything other than NEED_UPDATE. getRevisionIncrementMode applies that configured mode only
 * to entities that already have an old version. New entities fall back to the inherited rule.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.loaders.RevisionIncrementMode;
import resto.event.RestoEventLoader;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;

public class ATransactionSumSessionLoader extends RestoEventLoader<ATransactionSumSession> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public ATransactionSumSessionLoader() {
        RestoProperties props = RestoServiceLocator.get(RestoProperties.class);
        RevisionIncrementMode mode = props.getDbRevisionIncrementModeForProductWriteoffTransactions();
        // Logging only the non-NEED_UPDATE case makes an unusual setting show up in the log when
        // the loader is created.
        if (mode != RevisionIncrementMode.NEED_UPDATE) {
            LOG.info(String.format("%s revision increment mode: %s", ATransactionSumSession.class.getSimpleName(), mode));
        }
    }

    /**
     * Для изменяемых {@link ATransactionSumSession} (есть старая версия) режим берётся из
     * {@link RestoProperties#getDbRevisionIncrementModeForProductWriteoffTransactions()},
     * иначе используется режим по умолчанию.
     *
     * @param entity  проверяемый ATransactionSumSession
     * @param backup  старая версия ATransactionSumSession, либо {@code null}, если старой версии нет
     * @see RevisionIncrementMode
     */
    @NotNull
    @Override
    public RevisionIncrementMode getRevisionIncrementMode(@NotNull ATransactionSumSession entity,
                                                          @Nullable ByValue<ATransactionSumSession> backup,
                                                          @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld,
                                                          @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
        if (backup != null) {
            // The properties are looked up again on every call rather than kept from the
            // constructor.
            RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            return restoProperties.getDbRevisionIncrementModeForProductWriteoffTransactions();
        }

        // A null backup means there is no old version. The parent decides the mode, and both
        // revision maps are passed through unchanged.
        return super.getRevisionIncrementMode(entity, backup, revisionKeepOld, revisionResetToZero);
    }
}
