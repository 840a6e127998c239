/*
 * Forces the unit weight to exactly 1 on products whose main unit is a base unit, and always lets
 * the product replicate.
 */
package resto.replication.processor;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.replication.ReplicationContext;
import resto.utils.DecimalUtils;

/**
 * Устанавливает вес единицы 1 для товаров, основная единица которых является базовой.
 */
public class FixProductUnitWeightProcessor extends AbstractDataProcessor<Product> {
	public FixProductUnitWeightProcessor() {
		super(Product.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull Product product, ReplicationContext replicationContext) {
		// The setter runs only when the weight differs: a base-unit product with weight 0.5 is
		// rewritten to 1, and one already at 1 is left alone.
		if (product.getMainUnit().isMainUnit() && !DecimalUtils.areEqual(BigDecimal.ONE, product.getUnitWeight()))
			product.setUnitWeight(BigDecimal.ONE);

		return EntityReplicationAction.REPLICATE;
	}
}
