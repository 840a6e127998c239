/*
 * Collects figures about the venue's recent work for JMX: documents still in NEW status and
 * sessions with no close date within the last week, plus products whose stock balance is below
 * zero now. Both weekly figures share one interval built from the current date, and database reads
 * run inside read-only Hibernate sessions. The per-type document map feeds the total, and the
 * Product-keyed balance map feeds its name-keyed JMX form.
 */
package resto.monitoring;

import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.back.documents.AbstractDocument;
import resto.back.documents.Document;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.store.Product;
import resto.back.store.StoreService;
import resto.core.RestoServiceLocator;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.utils.Aggregators;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.Functions;

/**
 * Мониторинг важных данных в части работы заведения и документооборота.
 */
@ManagedResource(description = "Работа заведения и документооборот")
public class DocumentsMonitor {

    @ManagedAttribute(description = "Непроведённые документы за последнюю неделю (итого)")
    public Integer getUnprocessedDocumentsCountForLastWeek() {
        // The total is the sum of the per-type counts, computed by rerunning that query rather
        // than reusing an earlier result.
        return Functions.aggregate(getUnprocessedDocumentsCountByTypesForLastWeek().values(), Aggregators.SUM_INTEGER);
    }

    @ManagedAttribute(description = "Непроведённые документы за последнюю неделю (по типам)")
    public Map<String, Integer> getUnprocessedDocumentsCountByTypesForLastWeek() {
        final Collection<AbstractDocument> allDocuments = new ArrayList<>();
        // The documents are copied into a list inside the read-only session callback, so the
        // filtering and grouping below run outside it.
        HibernateSession.execReadonly(() -> {
            allDocuments.addAll(TypedCriteria.forClass(AbstractDocument.class)
                    .add(AbstractDocument.DATE_INCOMING.satisfies(getLastWeekIntervalCriteria()))
                    .list());
        });
        Iterable<AbstractDocument> unprocessedDocuments = Iterables.filter(allDocuments,
                v -> v.getStatus() == DocumentStatus.NEW);
        Multimap<DocumentType, AbstractDocument> unprocessedDocumentsByTypes =
                Multimaps.index(unprocessedDocuments, doc -> ((Document) doc).getType());
        Map<String, Integer> result = new HashMap<>();
        for (DocumentType type : unprocessedDocumentsByTypes.keySet())
            result.put(LocalizationUtil.getEnumName(type), unprocessedDocumentsByTypes.get(type).size());
        return result;
    }

    @ManagedAttribute(description = "Незакрытые смены за последнюю неделю")
    public int getUnclosedSessionsCountForLastWeek() {
        return HibernateSession.execReadonly(() -> {
            CloseSessionEventsDao eventsDao = RestoServiceLocator.get(CloseSessionEventsDao.class);
            Collection<? extends CloseSessionEvent> sessions = eventsDao.searchRange(getLastWeekIntervalCriteria());
            // A session returned for the week counts as unclosed only when its close date is null;
            // the count is taken inside the read-only session.
            Collection<? extends CloseSessionEvent> unclosedSessions = Collections2.filter(sessions,
                    value -> value.getCloseDate() == null);
            return unclosedSessions.size();
        });
    }

    private IntervalCriteria<Date> getLastWeekIntervalCriteria() {
        LocalDate today = LocalDate.now();
        // Spans from seven days before today up to today, including the lower bound; today comes
        // from LocalDate.now in the system default time zone, so the window follows calendar days.
        return IntervalCriteria.betweenIncludingLower(DateUtils.toDate(today.plusWeeks(-1)), DateUtils.toDate(today));
    }

    public Map<Product, BigDecimal> getNegativeProductBalances() {
        Map<Product, BigDecimal> balances = StoreService.computeProductsBalanceForDate(DateInfo.of(new Date()));
        Map<Product, BigDecimal> result = new HashMap<>();
        for (Map.Entry<Product, BigDecimal> productBalanceEntry : balances.entrySet()) {
            // Only strictly negative balances are kept; zero balances are left out.
            if (productBalanceEntry.getValue().signum() < 0)
                result.put(productBalanceEntry.getKey(), productBalanceEntry.getValue());
        }
        return result;
    }

    @ManagedAttribute(description = "Отрицательные остатки по продуктам")
    public Map<String, BigDecimal> getNegativeProductBalancesStr() {
        // Each Product key is cast to LocalizableNamePersistedEntity and replaced by its name for
        // display over JMX.
        return Functions.transformKeys(getNegativeProductBalances(),
                document -> ((LocalizableNamePersistedEntity) document).getName());
    }
}
