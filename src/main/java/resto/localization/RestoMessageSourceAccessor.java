/*
 * Keeps one locale per thread for message lookup, built from a language and an optional variant
 * such as "GOOGLE", with the country always dropped. A thread's first read takes its locale from
 * the LocaleAccessor combined with the variant field. The variant field is shared by all threads,
 * while the locale itself is held per thread. Callers switch the language with setCurrentLocale
 * and the variant with setCurrentLocaleVariant; getDefaultLocale re-applies the shared variant
 * before returning the thread's locale.
 */
package resto.localization;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.util.StringUtils;

import resto.utils.log4j.RestoLogger;

/**
 * Низкоуровненвый класс для локализации. Рекомендуется использовать класс {@link LocalizationUtil},
 * который представляет собой более удобную прослойку над этим.
 */
public class RestoMessageSourceAccessor extends MessageSourceAccessor {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Supplies the starting language for each thread that has not set its own locale yet.
	 */
	@NotNull private final LocaleAccessor localeAccessor;


	/** Для каждого потока используем свою локаль */
	@NotNull private final ThreadLocal<Locale> threadLocale;
	/** Вариант формата локали (значение Locale.variant). Например, "GOOGLE" */
	@NotNull private volatile String variant = ""; // т.к. используется в threadLocale

	public RestoMessageSourceAccessor(MessageSource messageSource, @NotNull LocaleAccessor defaultLocaleAccessor) {
		super(messageSource);
		// initialValue runs lazily on a thread's first get, after the constructor has finished, so
		// it reads the assigned localeAccessor even though the assignment comes below.
		this.threadLocale = new ThreadLocal<Locale>() {
			@Override protected Locale initialValue() {
				return getLocaleWithVariant(localeAccessor.getLocale(), variant);
			}
		};
		this.localeAccessor = defaultLocaleAccessor;
	}

	/**
	 * Устанавливает текущий формат локали для потока. Начальная локаль получается из
	 * {@link #localeAccessor}.
	 *
	 * @param newVariant вариант формата локали без "_" в начале. Например, "GOOGLE"
	 */
	public final void setCurrentLocaleVariant(@NotNull String newVariant) {
		// Passing the thread's current locale keeps its language and changes only the variant.
		updateLocale(threadLocale.get(), newVariant);
	}

	/**
	 * Переключает текущую локаль для потока
	 *
	 * @param defaultLocale дефолтная локаль
	 * @see #setCurrentLocaleVariant(String)
	 */
	public void setCurrentLocale(@NotNull Locale defaultLocale) {
		updateLocale(defaultLocale, variant);
	}

	private void updateLocale(@NotNull Locale newLocale, @NotNull String newVariant) {
		final Locale currentLocale = threadLocale.get();
		// Country is not compared because getLocaleWithVariant always clears it.
		if (newVariant.equals(currentLocale.getVariant()) &&
			currentLocale.getLanguage().equals(newLocale.getLanguage()))
		{
			// не изменилось - не надо ничего менять
			return;
		}

		// Writing the shared field changes the variant that other threads pick up on their first
		// read and on their next getDefaultLocale or setCurrentLocale call.
		variant = newVariant;
		final Locale locale = getLocaleWithVariant(newLocale, variant);
		threadLocale.set(locale);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Locale changed. Current locale: " + locale);
		}
	}

	/**
	 * Создаёт новую локаль на основе локали <code>locale</code>, принимаемой за дефолтную
	 * и переданной строки варианта <code>variant</code>. Язык будет совпадать, страна
	 * сбрасывается, а вариант берётся из <code>variant</code>, если он непустой.
	 *
	 * @param locale дефолтная локаль
	 * @param variant строка с новым вариантом.
	 * @return локаль
	 */
	private static Locale getLocaleWithVariant(@NotNull Locale locale, @NotNull String variant) {
		// For example, ru_RU with "GOOGLE" gives ru__GOOGLE, while en_US_X with an empty or blank
		// variant gives en__X.
		return new Locale(
				locale.getLanguage(),
				"",
				StringUtils.hasText(variant) ? variant : locale.getVariant());
	}

	/**
	 * If another thread changed the shared variant, this thread's locale is rebuilt with it before
	 * being returned.
	 */
	@NotNull
	public Locale getDefaultLocale() {
		// просто обновляем если нужно
		setCurrentLocale(threadLocale.get());
		return threadLocale.get();
	}

	@NotNull
	public LocaleAccessor getDefaultLocaleAccessor() {
		return localeAccessor;
	}
}
