/*
 * Turns PriceListItemKey values into Hibernate criteria and projections over the four key columns
 * of price-list items (department, product, size, scheduled document), and rebuilds keys from query
 * results. Equality compares all four parts, so a missing size or schedule matches only rows
 * without one.
 */
package resto.chain.menu;

import java.util.Objects;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.db.hibernate.TypedProjection;

/**
 * Every method here lists the key parts in one fixed order: department, product, size, scheduled
 * document.
 */
public class PriceListItemKeyCriteriaBuilder implements PropertyCriteriaBuilder<PriceListItemKey> {

    @Override
    public Criterion isEqualTo(PriceListItemKey key) {
        // All four conditions must hold at once. The key's size and scheduled document id are
        // passed as they are, null included.
        return new Conjunction()
                .add(PriceListItem.DEPARTMENT.isEqualTo(key.getDepartment()))
                .add(PriceListItem.PRODUCT.isEqualTo(key.getProduct()))
                .add(PriceListItem.PRODUCT_SIZE.isEqualTo(key.getProductSize()))
                .add(PriceListItem.SCHEDULED_DOCUMENT.isEqualTo(key.getScheduledDocumentId()));
    }

    @Override
    public Criterion isNotNull() {
        // Size and schedule are optional parts of the key, so only department and product must be set.
        return new Conjunction()
                .add(PriceListItem.DEPARTMENT.isNotNull())
                .add(PriceListItem.PRODUCT.isNotNull());
    }

    @Override
    public TypedProjection<PriceListItemKey> typedValue() {
        // Builds the key from plain column projections for row queries. typedGroupValue below
        // builds the same key from group-by projections, for queries that aggregate per key.
        return createProjection(
                PriceListItem.DEPARTMENT.typedValue(),
                PriceListItem.PRODUCT.typedValue(),
                PriceListItem.PRODUCT_SIZE.typedValue(),
                PriceListItem.SCHEDULED_DOCUMENT.typedValue());
    }

    @Override
    public TypedProjection<PriceListItemKey> typedGroupValue() {
        return createProjection(
                PriceListItem.DEPARTMENT.typedGroupValue(),
                PriceListItem.PRODUCT.typedGroupValue(),
                PriceListItem.PRODUCT_SIZE.typedGroupValue(),
                PriceListItem.SCHEDULED_DOCUMENT.typedGroupValue());
    }

    private static TypedProjection<PriceListItemKey> createProjection(TypedProjection<DepartmentEntity> department,
                                                                      TypedProjection<Product> product,
                                                                      TypedProjection<ProductSize> productSize,
                                                                      TypedProjection<Guid> scheduledDocument) {
        // The four columns are appended in key order, which keeps the projection's columns in line
        // with the key's parts.
        final ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        projectionBuilder.append(department);
        projectionBuilder.append(product);
        projectionBuilder.append(productSize);
        projectionBuilder.append(scheduledDocument);
        // The mapper reads each value back through its own projection object rather than by
        // position, so each part stays paired with the column it came from.
        return projectionBuilder.build(result -> {
            CriteriaResult row = (CriteriaResult) result;
            // Department and product must be present: a row with either one null throws a
            // NullPointerException here, while size and schedule may be null. For example, a row
            // with department D, product P and no size or schedule becomes the key (D, P, null,
            // null).
            return new PriceListItemKey(
                    Objects.requireNonNull(row.get(department)),
                    Objects.requireNonNull(row.get(product)),
                    row.get(productSize),
                    row.get(scheduledDocument));
        });
    }
}
