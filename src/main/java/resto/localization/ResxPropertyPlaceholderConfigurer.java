/*
 * Resolves Spring ${...} placeholders from an in-memory resto.properties first, then from
 * localized messages, and only then through the base placeholder lookup. Loading of property files
 * from configured locations is suppressed, so these two sources supply the values.
 */
package resto.localization;

import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.MessageSourceAccessor;

/**
 * Подставляет значения свойств сначала из resto.properties, затем из ResX-сообщений
 * с учётом локали.
 */
public class ResxPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
	/** resto.properties */
	@NotNull private final Properties rawRestoProperties;
	/** ResX-сообщения */
	@NotNull private final MessageSourceAccessor accessor;

	/**
	 * Сначала ищутся свойства из resto.properties, а после из ResX.
	 *
	 * @see #resolvePlaceholder(String, java.util.Properties)
	 */
	public ResxPropertyPlaceholderConfigurer(
			@NotNull Properties rawRestoProperties,
			@NotNull MessageSourceAccessor accessor)
	{
		this.rawRestoProperties = rawRestoProperties;
		this.accessor = accessor;
	}

	/**
	 * Overriding with an empty body stops the base class from reading any configured property
	 * locations.
	 */
	@SuppressWarnings({ "EmptyMethod" })
	@Override
	protected void loadProperties(Properties props) throws IOException {
		// Свойства из файлов не загружаются
	}

	protected String resolvePlaceholder(String placeholder, Properties props) {
		final String restoPropertyValue = rawRestoProperties.getProperty(placeholder);
		if (restoPropertyValue != null) {
			return restoPropertyValue;
		}
		try {
			// MessageSourceAccessor looks the code up in its default locale; a
			// RestoMessageSourceAccessor returns the calling thread's locale there. A missing
			// message falls through to the base lookup instead of failing.
			return accessor.getMessage(placeholder);
		} catch (NoSuchMessageException ignored) { //NOPMD
		}
		return super.resolvePlaceholder(placeholder, props);
	}
}
