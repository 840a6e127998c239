/*
 * Checks closed-session documents in replication for per-item conception or cash flow category
 * overrides. When isExportingOnChain holds, any item with an enabled override stops replication
 * with a DisplayableException. Its body lists up to 50 such items, each described from the
 * session's transactions fetched through SessionsService. When isImportingOnChain holds, every
 * item's overrides are switched off instead. In every case that does not throw, the document is
 * replicated.
 */
package resto.replication.processor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.back.documents.CachedSwitchable;
import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.ClosedSessionDocumentItem;
import resto.back.sales.ClosedSessionTransactionInfo;
import resto.back.sales.SessionsService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.Group;
import resto.db.Guid;
import resto.front.CafeSessionProperties;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.utils.DateUtils;
import resto.utils.Named;

/**
 * Фильтр документов закрытых смен с изменённой концепцией или статьёй движения денег.
 *
 */
public class ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter extends AbstractDataProcessor<ClosedSessionDocument> {
    /**
     * Caps the item lines shown in the error text; further offending items still cause the failure
     * but are not listed.
     */
    private static final int MAX_SHOWN_ITEMS = 50;

    protected ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter() {
        super(ClosedSessionDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ClosedSessionDocument doc, @NotNull ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            processExport(doc);
        } else if (isImportingOnChain(replicationContext)) {
            processImport(doc);
        }
        return EntityReplicationAction.REPLICATE;
    }

    private static void processExport(@NotNull ClosedSessionDocument docFromChain) {
        final Map<Guid, ClosedSessionTransactionInfo> transactionsById = getTransactionInfos(docFromChain);
        // The transaction map is built once before the stream, so each item's lookup is a map
        // read; limit runs before map, so at most 50 lines are ever formatted.
        final String notSupportedItems = docFromChain.getItems().stream()
                .filter(item -> item.getConceptionOverride().isEnabled() || item.getCashFlowCategoryOverride().isEnabled())
                .limit(MAX_SHOWN_ITEMS)
                .map(item -> formatItemWithError(transactionsById, item))
                .collect(Collectors.joining("\n"));
        if (!notSupportedItems.isEmpty()) {
            // Department and session may be null; each missing part is passed on as null so the
            // message can still be built.
            final String dateFormatted = format(docFromChain.getDateIncoming(), DateUtils.DATE_FORMAT);
            final DepartmentEntity department = docFromChain.getDepartment();
            final String departmentId = department == null ? null : department.getDepartmentId();
            final CafeSessionProperties session = docFromChain.getSession();
            final Integer sessionNumber = session == null ? null : session.getNumber();
            final Group group = session == null ? null : session.getGroup();
            throw DisplayableException.message(RestoServerErrors.Replication_cant_send_ClosedSessionDocumentWithConceptionOrCashFlowCategory_title)
                    .messageBody(LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_ClosedSessionDocumentWithConceptionOrCashFlowCategory_text,
                            sessionNumber, dateFormatted, format(group), format(department), departmentId, "\n" + notSupportedItems))
                    .format("Replication of ClosedSessionDocument with changed conception or cash flow category is not supported. Session N %s of %s, %s, %s",
                            sessionNumber, dateFormatted, group, department);
        }
    }

    private static void processImport(@NotNull ClosedSessionDocument docFromRms) {
        // Overrides are replaced, not checked: every item gets disabled switches holding null, so
        // neither override is enabled after import.
        docFromRms.getItems().forEach(item -> {
            item.setCashFlowCategoryOverride(CachedSwitchable.disabled(null));
            item.setConceptionOverride(CachedSwitchable.disabled(null));
        });
    }

    /**
     * A document without a session id gets an empty map, and then every offending item is shown as
     * "null".
     */
    private static @NotNull Map<Guid, ClosedSessionTransactionInfo> getTransactionInfos(@NotNull ClosedSessionDocument document) {
        Map<Guid, ClosedSessionTransactionInfo> transactionsById = new HashMap<>();
        final Guid sessionId = document.getSessionId();
        if (sessionId == null) return transactionsById;
        for (final ClosedSessionTransactionInfo tr : SessionsService.getSessionTransactions(sessionId)) {
            transactionsById.put(tr.getId(), tr);
        }
        return transactionsById;
    }

    private static @NotNull String formatItemWithError(@NotNull Map<Guid, ClosedSessionTransactionInfo> transactionsById, @NotNull ClosedSessionDocumentItem item) {
        // An item whose transaction is not among the session's transactions is shown as the
        // literal "null" instead of a full line.
        final ClosedSessionTransactionInfo info = transactionsById.get(item.getTransactionId());
        if (info == null) {
            return Objects.toString(null);
        }

        // The document's conception and the transaction's cash flow category serve as defaults;
        // getOrElse is given each default as fallback, so the line shows the item's value next to
        // the default.
        final Conception defaultConception = item.getDocument().getConception();
        final CashFlowCategory defaultCashFlowCategory = info.getCashFlowCategory();
        return LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_ClosedSessionDocumentWithConceptionOrCashFlowCategory_line,
                format(info.getCreationDate(), DateUtils.TIME_FORMAT), format(info.getType()),
                item.getSumReal().abs(),
                format(item.getConceptionOverride().getOrElse(defaultConception)), format(defaultConception),
                format(item.getCashFlowCategoryOverride().getOrElse(defaultCashFlowCategory)), format(defaultCashFlowCategory));
    }

    /**
     * TransactionType is tested first and shown by its localized short name, Named values by their
     * name, and anything else through Objects.toString, which turns null into "null".
     */
    private static String format(@Nullable Object param) {
        if (param instanceof TransactionType) {
            return ((TransactionType) param).getShortNameLocalizedMessage().getMessage();
        } else if (param instanceof Named) {
            return ((Named)param).getName();
        } else {
            return Objects.toString(param);
        }
    }

    /**
     * A null date gives "null" and never reaches the formatter.
     */
    private static String format(@Nullable Date date, @NotNull FastDateFormat formatter) {
        return date == null ? Objects.toString(null) : formatter.format(date);
    }

    @Override
    public String getChangeId() {
        return "ClosedSessionDocumentWithChangedConceptionOrCashFlowCategoryFilter";
    }
}
