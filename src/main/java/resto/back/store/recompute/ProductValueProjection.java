/*
 * Adds summed projections to a Hibernate criteria query and turns each result row into a
 * ProductValue. appendTo fixes the column order as sum, sumNds, then amount, and transformResult
 * reads them back by those positions. The amount column depends on the configured query type.
 */
package resto.back.store.recompute;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.db.hibernate.TypedProjection;
import resto.utils.math.Decimal;

public class ProductValueProjection implements TypedProjection<ProductValue> {
	@NotNull
	private final AccountingTransactionQueryType atQueryType;

	public ProductValueProjection(@NotNull AccountingTransactionQueryType atQueryType) {
		this.atQueryType = atQueryType;
	}

	@Override
	public void appendTo(ProjectionList projectionList) {
		// The append order here sets the row indices that transformResult reads, so the two
		// methods must change together.
		AccountingTransaction.SUM.typedSum().appendTo(projectionList);
		AccountingTransaction.SUM_NDS.typedSum().appendTo(projectionList);
		atQueryType.getPartProperties().getAmount().typedSum().appendTo(projectionList);
	}

	@Override
	public ProductValue transformResult(List<Object> row) {
		Decimal sum = (Decimal) row.get(0);
		Object sumNdsObj = row.get(1);
		// The sumNds column may come back as either Decimal or BigDecimal, so both are accepted.
		Decimal sumNds = sumNdsObj instanceof Decimal ? (Decimal) sumNdsObj : Decimal.valueOf((BigDecimal) sumNdsObj);
		Decimal amount = (Decimal) row.get(2);
		// The constructor takes sum, amount, sumNds, so the row's second and third columns are
		// swapped here.
		return new ProductValue(sum, amount, sumNds);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ProductValueProjection that = (ProductValueProjection) o;
		// Two projections are equal when they use the same query type, because that alone decides
		// the amount column.
		return atQueryType == that.atQueryType;
	}

	@Override
	public int hashCode() {
		return Objects.hash("ProductValueProjection", atQueryType);
	}
}
