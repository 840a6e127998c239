/*
 * Fixes the order of a code generation run: the subclass's convertImpl first works through all
 * classes and services, and only then are the problems recorded in errorsHolder reported, as one
 * summary exception.
 */
package resto.tool.classconverter;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.rpc.ServiceCaller;

/**
 * Base class for code generators.
 */
public abstract class BaseCodeGenerator {
	
	@NotNull
	protected final ErrorsHolder errorsHolder = new ErrorsHolder();
	
	public final void convert(@NotNull final Collection<Class<?>> classes,
			@NotNull final Collection<ServiceCaller<?>> services) {
		convertImpl(classes, services);
		
		if(errorsHolder.hasErrors()) {
			throw errorsHolder.generateSummaryException();
		}
	}
	
	protected abstract void convertImpl(@NotNull final Collection<Class<?>> classes,
			@NotNull final Collection<ServiceCaller<?>> services);
	
	@NotNull
	public ErrorsHolder getErrorsHolder() {
		return errorsHolder;
	}
	
}
