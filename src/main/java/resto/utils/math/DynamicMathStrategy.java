/*
 * Wraps a replaceable MathStrategy under a name and forwards round, divide, multiply and areEqual
 * to it. initialize must supply a factory first. The inner strategy is then built on the first
 * arithmetic call, and refreshStrategy rebuilds it from the same factory, logging at info level
 * when the new one is not equal to the old one.
 */
package resto.utils.math;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

public class DynamicMathStrategy<TNumber extends Number, TStrategy extends MathStrategy<TNumber>> implements MathStrategy<TNumber> {

	private static final RestoLogger LOG = RestoLogger.getLogger();

	@NonNls
	private final String name;
	/**
	 * Null until the first arithmetic call or an explicit refreshStrategy.
	 */
	private TStrategy innerStrategy;
	private Supplier<TStrategy> innerStrategyCreator;

	public DynamicMathStrategy(@NonNls String name) {
		this.name = name;
	}

	public void initialize(@NotNull final Supplier<TStrategy> newInnerStrategyCreator) {
		this.innerStrategyCreator = newInnerStrategyCreator;
	}

	/**
	 * Always replaces the inner strategy, even when the new one equals the old; the very first
	 * call logs a change from null.
	 */
	public void refreshStrategy() {
		if(innerStrategyCreator == null) {
			throw RestoException
					.format("An attempt was made to use an uninitialized dynamic math strategy (probably even before the loading of the entities).");
		}

		final TStrategy oldStrategy = innerStrategy;
		innerStrategy = innerStrategyCreator.get();

		if(! Objects.equals(innerStrategy, oldStrategy)) {
			if(LOG.isInfoEnabled()) {
				LOG.info(String.format("Math strategy '%s' changed from %s to %s", name, oldStrategy, innerStrategy));
			}
		}
	}

	private TStrategy getOrCreateInnerStrategy() {
		// Built once on first use; later calls reuse it until refreshStrategy runs again.
		if(this.innerStrategy == null) {
			refreshStrategy();
		}

		return innerStrategy;
	}

	@Override
	@NotNull
	public TNumber round(@NotNull TNumber value) {
		return getOrCreateInnerStrategy().round(value);
	}

	@Override
	@NotNull
	public TNumber divide(@NotNull final TNumber value, @NotNull final TNumber divisor) {
		return getOrCreateInnerStrategy().divide(value, divisor);
	}

	@Override
	@NotNull
	public TNumber multiply(@NotNull TNumber value, @NotNull TNumber multiplier) {
		return getOrCreateInnerStrategy().multiply(value, multiplier);
	}

	@Override
	public boolean areEqual(TNumber value1, TNumber value2) {
		return getOrCreateInnerStrategy().areEqual(value1, value2);
	}

	@Override
	public String toString() {
		// Shows a null inner strategy before the first use.
		return MoreObjects
				.toStringHelper(this)
				.add("name", this.name)
				.add("innerStrategy", innerStrategy)
				.toString();
	}
}
