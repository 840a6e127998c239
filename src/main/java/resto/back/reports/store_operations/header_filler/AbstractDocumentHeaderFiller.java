/*
 * Fills document header fields on store operation report items that are grouped by document id. It
 * queries the document class for the projected columns of those documents, then copies values from
 * each result row into every item filed under that row's id. Subclasses can extend this through
 * three hooks: override the queried class, append projections, and set more fields from the same
 * row. The id projection must stay in the list, because rows are matched back to items by it.
 */
package resto.back.reports.store_operations.header_filler;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.reports.store_operations.StoreOperationsReportItem;
import resto.back.store.AbstractInvoiceDocument;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedProjection;

public class AbstractDocumentHeaderFiller {

    /**
     * The same projection instances both build the query and key the lookup in CriteriaResult.get,
     * so reads must use these constants.
     */
    private static final TypedProjection<String> COMMENT_PROJECTION = AbstractDocument.COMMENT.typedGroupValue();
    private static final TypedProjection<Guid> ID_PROJECTION = AbstractDocument.ID.typedGroupValue();


    protected void fillItemsHeaderFields(Multimap<Guid, StoreOperationsReportItem> items) {

        List<TypedProjection<?>> projections = initiateProjections();
        List<CriteriaResult> outgoingResult = getDocsInfo(
                this.getDocumentClassClass(),
                items.keySet(),
                projections
        );

        // Guava's Multimap.get returns an empty collection for an unknown key. Items whose
        // document returns no row keep their header fields unset.
        for (CriteriaResult criteriaResult : outgoingResult) {
            Guid docId = criteriaResult.get(ID_PROJECTION);

            for (StoreOperationsReportItem item : items.get(docId)) {

                setFieldsValues(item, criteriaResult);
            }
        }
    }

    /**
     * The base queries AbstractDocument; an override narrows the query to one document subclass.
     */
    protected Class getDocumentClassClass() {
        return AbstractDocument.class;
    }

    /**
     * Returns a fresh list on each call, so an override can call super and append its own
     * projections.
     */
    protected List<TypedProjection<?>> initiateProjections() {
        List<TypedProjection<?>> projections = new ArrayList<TypedProjection<?>>();
        projections.add(COMMENT_PROJECTION);
        projections.add(ID_PROJECTION);
        return projections;
    }

    /**
     * Called once per item and matching row; overrides that set more fields should also call super
     * to keep the comment.
     */
    protected void setFieldsValues(StoreOperationsReportItem item, CriteriaResult criteriaResult) {
        item.setDocumentComment(criteriaResult.get(COMMENT_PROJECTION));
    }

    private static List<CriteriaResult> getDocsInfo(Class<?> cls,
                                                    @NotNull Collection<Guid> docIds,
                                                    final List<TypedProjection<?>> projections){
        // PropertyUtil.split1 hands the callback parts of the id set, one query runs per part, and
        // the results are returned as one list.
        List<CriteriaResult> result = PropertyUtil.split1(docIds, docIdsPart -> {
            Criteria criteria = HibernateSession.get().createCriteria(cls)
                    .add(AbstractInvoiceDocument.ID.isIn(docIdsPart));
            ProjectionBuilder projectionBuilder = new ProjectionBuilder();
            projectionBuilder.appendAll(projections.toArray(new TypedProjection<?>[0]));
            return projectionBuilder.buildAndList(criteria);
        });
        return result;
    }
}
