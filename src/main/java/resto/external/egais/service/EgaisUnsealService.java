/*
 * Serves remote operations on EGAIS unseal data: a revision-based feed of mark states for a set of
 * RAR ids, a date-bounded query of unseal events, a check whether a mark or alcohol code can be
 * cancelled now, and bulk status changes on unseal events. The mark-state feed first decides,
 * across all id parts, whether the caller's known revision is too old. Only then does it query
 * marks, so every part uses the same full or incremental filter. The bulk operations load each
 * event by id, change its flags and count only events whose state actually changed.
 */
package resto.external.egais.service;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.db.revisions.RevisionDao;
import resto.event.RestoEvent;
import resto.external.egais.dao.LoadedEgaisInternalDocumentsDao;
import resto.external.egais.marktable.EgaisMarkState;
import resto.external.egais.marktable.EgaisMarkStateUpdate;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.markinfo.EgaisUnsealEvent;
import resto.external.egais.model.markinfo.EgaisUnsealEventStatus;
import resto.external.egais.model.shop.EgaisShopWriteoff;
import resto.external.egais.model.shop.EgaisShopWriteoffItem;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "egaisUnseal")
public class EgaisUnsealService {


    private static final RestoLogger LOG = RestoLogger.getLogger();


    @Op
    @UsesDB(write = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static EgaisMarkStateUpdate getEgaisMarkStateUpdate(
            @Arg("knownRevision") int knownRevision,
            @Arg("fsRarIds") @Nullable Collection<String> fsRarIds
    ) {
        // Truncated to the start of the day so that a full update keeps marks whose DATE_TO falls
        // anywhere in today; only the full-update filter below uses it.
        final Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());

        // The ids are handled in parts, and each part contributes one flag, so the combined list
        // holds one Boolean per part.
        final List<Boolean> fullUpdateParts = PropertyUtil.split1(fsRarIds,
                (PropertyValues<String> fsRarIdsPart) -> {
                    // When fsRarIds is null, the minimum-revision lookup runs with no id filter.
                    Criterion fsRarIdCriterion = fsRarIds == null ? null : EgaisMarkState.SOURCE_RAR_ID.isIn(
                            fsRarIdsPart);
                    int minRevision = RestoServiceLocator.get(RevisionDao.class)
                                                         .getMinRevisionFor(
                                                                 EgaisMarkState.class,
                                                                 fsRarIdCriterion
                                                         );

                    // A full update is needed when the caller has no revision yet or its revision
                    // is older than the oldest one held for these marks; e.g. knownRevision 5 with
                    // minRevision 10 gives a full update, while 12 with minRevision 10 gives
                    // changes only. When knownRevision is negative, the log shows 0 in place of
                    // minRevision.
                    if (knownRevision < 0 || knownRevision < minRevision) {
                        // Клиент не видел таких даных
                        LOG.info(String.format(
                                "Returning full update: knownRevision is negative or less than minimal revision of " +
                                        "existing EgaisMarkState: %d < %d",
                                knownRevision,
                                knownRevision < 0 ? 0 : minRevision
                        ));
                        return Collections.singletonList(true);
                    } else {
                        return Collections.singletonList(false);
                    }
                }
        );
        // One stale part forces a full update for all parts, since the response carries a single
        // fullUpdate flag.
        final boolean fullUpdate = fullUpdateParts.stream().anyMatch(i -> i);

        final List<EgaisMarkState> markStates = PropertyUtil.split1(fsRarIds,
                (PropertyValues<String> fsRarIdsPart) -> {
                    TypedCriteria<EgaisMarkState> criteria = TypedCriteria.forClass(EgaisMarkState.class)
                                                                          .add(EgaisMarkState.SOURCE_RAR_ID.isIn(
                                                                                  fsRarIdsPart));

                    // A full update sends only marks still valid from today on, not all history;
                    // an incremental update sends every mark changed after knownRevision, whatever
                    // its DATE_TO.
                    if (fullUpdate) {
                        criteria.add(EgaisMarkState.DATE_TO.greaterOrEquals(today));
                    } else {
                        criteria.add(EgaisMarkState.REVISION_PROPERTY.greaterThan(knownRevision));
                    }
                    return criteria.list();
                });

        // The highest exportable revision is returned, which a caller can pass back as
        // knownRevision on its next call.
        final int revisionTo = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
        return new EgaisMarkStateUpdate(fullUpdate, revisionTo, markStates);
    }

    @Op
    @UsesDB
    public static List<EgaisUnsealEvent> getUnsealEvents(
            @Arg("fsRarId") @Nullable Collection<String> fsRarIds,
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("dateTo") @NotNull Date dateTo
    ) {
        // Events are selected by date range and RAR id one part at a time, and the per-part
        // results are joined into one list.
        final List<EgaisUnsealEvent> result = PropertyUtil.split1(fsRarIds,
                (PropertyValues<String> fsRarIdsPart) ->
                        TypedCriteria.forClass(EgaisUnsealEvent.class)
                                     .add(RestoEvent.DATE.betweenIncludingLower(dateFrom, dateTo))
                                     .add(EgaisUnsealEvent.SOURCE_RAR_ID.isIn(fsRarIdsPart))
                                     .list()
        );
        return result;
    }

    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static boolean canBeCancelledNow(
            @Arg("fsRarId") @NotNull String fsRarId,
            @Arg("egaisAlcCode") @NotNull String egaisAlcCode,
            @Arg("egaisMarkCode") @Nullable String egaisMarkCode
    ) {
        final LoadedEgaisInternalDocumentsDao documentsFacts = RestoServiceLocator.get(
                LoadedEgaisInternalDocumentsDao.class);
        // Only automatic shop write-offs of this RAR id in UPDATING status are considered.
        final List<EgaisShopWriteoff> documents = documentsFacts.getEgaisShopWriteoffsAutomatic(
                fsRarId,
                null,
                EgaisInternalDocumentStatus.UPDATING
        );
        // Without a mark code, items are matched by alcohol code; with one, by that exact mark.
        // Either way the result is true when some such write-off holds a matching item with a
        // positive amount or a positive volume.
        if (egaisMarkCode == null) {

            return documents.stream().anyMatch((EgaisShopWriteoff d) -> {
                EgaisShopWriteoffItem item = d.getItemByAlcCode(egaisAlcCode);
                return item != null && (DecimalUtils.isNotNullAndPositive(item.getAmount()) || (item.getVolume() != null && item.getVolume().intValue() > 0));
            });

        } else {
            return documents.stream().anyMatch((EgaisShopWriteoff d) -> {
                EgaisShopWriteoffItem item = d.getItemByMark(new EgaisMark(egaisMarkCode));
                return item != null && (DecimalUtils.isNotNullAndPositive(item.getAmount()) || (item.getVolume() != null && item.getVolume().intValue() > 0));
            });
        }
    }

    @Op(waitFlush = true)
    public static int deleteUnsealEvents(
            @Arg("ids") @NotNull Collection<Guid> ids
    ) {
        // Only events that actually change are counted; an id given twice counts once because the
        // second pass finds it already deleted, e.g. ids [a, a] for a live event return 1.
        int deleted = 0;
        for (Guid id : ids) {
            EgaisUnsealEvent event = RestoServiceLocator.get(EntityManager.class)
                                                        .getStrict(EgaisUnsealEvent.class, id);
            if (!event.isDeleted()) {
                event.setDeleted(true);
                ++ deleted;
            }
        }
        return deleted;
    }


    @Op(waitFlush = true)
    public static int unDeleteUnsealEvents(
            @Arg("ids") @NotNull Collection<Guid> ids
    ) {
        // Works like deleteUnsealEvents in reverse: only events that are currently deleted are
        // restored and counted.
        int undeleted = 0;
        for (Guid id : ids) {
            EgaisUnsealEvent event = RestoServiceLocator.get(EntityManager.class)
                                                        .getStrict(EgaisUnsealEvent.class, id);
            if (event.isDeleted()) {
                event.setDeleted(false);
                ++ undeleted;
            }
        }
        return undeleted;
    }

    @Op(waitFlush = true)
    public static int renewUnsealEvents(
            @Arg("ids") @NotNull Collection<Guid> ids
    ) {
        int renewed = 0;
        for (Guid id : ids) {
            EgaisUnsealEvent event = RestoServiceLocator.get(EntityManager.class)
                                                        .getStrict(EgaisUnsealEvent.class, id);
            // Only events whose status allows renewal are reset to NEW and undeleted together; all
            // others are left as they are and not counted.
            if (event.getStatus()
                     .mayRenew()) {
                event.setStatus(EgaisUnsealEventStatus.NEW);
                event.setDeleted(false);
                ++ renewed;
            }
        }
        return renewed;
    }
}
