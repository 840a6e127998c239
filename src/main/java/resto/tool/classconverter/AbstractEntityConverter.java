/*
 * Checks that a Java data class meets the rules for conversion and then hands it to a subclass
 * that writes the C# output. convertDataClass is the entry point: validateDataClass throws a
 * RestoException on the first broken rule, and only after that does convertDataClassImpl run.
 * Subclasses supply the type converter, whose reserved words are checked here, and the indents
 * used by the javadoc helpers. Those helpers print comments from the shared JavaSourceParser to
 * the same PrintWriter the subclass writes to.
 */
package resto.tool.classconverter;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.XMLConverter;
import resto.db.metadata.ClassMetaData;
import resto.localization.LocalizationUtil;
import resto.localization.MessageSourceAdapter;
import resto.localization.enums.LocalizableEnum;
import resto.tool.classconverter.javasource.JavaSourceParser;
import resto.utils.Escape;
import resto.utils.log4j.RestoLogger;

/**
 * Common code for all classes which convert entities into C# classes.
 */
public abstract class AbstractEntityConverter {
	
	private static final RestoLogger LOG = RestoLogger.getLogger();
	
	@NotNull
	protected final Class<?> cls;
	
	@NotNull
	protected final ConverterConfig config;
	
	@NotNull
	protected final List<Field> persistedFields;
	
	@NotNull
	protected final PrintWriter pw;
	
	@NotNull
	protected final ErrorsHolder errorsHolder;

	protected AbstractEntityConverter(@NotNull Class<?> cls, @NotNull ConverterConfig config, @NotNull PrintWriter pw,
			@NotNull ErrorsHolder errorsHolder) {
		this.cls = cls;
		this.config = config;
		// Persisted fields are computed once from the class here, so subclasses read this list
		// rather than reflecting over the class again.
		this.persistedFields = ConverterHelper.getPersistedFields(cls);
		this.pw = pw;
		this.errorsHolder = errorsHolder;
	}
	
	/**
	 * Validates the data class and runs the conversion.
	 */
	public void convertDataClass() throws NoSuchFieldException {
		LOG.info.format("Converting data class %s", cls.getName());
		
		validateDataClass();
		
		convertDataClassImpl();
	}
	
	/**
	 * Do basic validation.
	 */
	private void validateDataClass() {
		// Names longer than 64 characters are rejected: a 64-character name passes, a 65-character
		// one throws.
		if (cls.getSimpleName().length() > 64) {
			throw RestoException.format("Too long data class name, max length = %s: %s length = %s",
					64, cls.getSimpleName(), cls.getSimpleName().length());
		}

		if (getTypeConverter().getReservedWords().contains(cls.getSimpleName())) {
			throw RestoException.format("Illegal class name: %s", cls);
		}
		
		// Enums and interfaces only go through the name checks above; the constructor,
		// final-modifier and XMLConverter checks below apply to other classes only.
		if(cls.isEnum() || cls.isInterface()) return;
		
		// verify constructor
		final Constructor<?> constructor = ClassMetaData.getMetaData(cls).getConstructor();
		if(constructor == null) {
			throw RestoException.format("Data class must have default constructor: %s", cls);
		}
		// A private or package-private default constructor is rejected.
		if (!(Modifier.isProtected(constructor.getModifiers())) && !(Modifier.isPublic(constructor.getModifiers()))) {
			throw RestoException.format("Data class's constructor must be protected or public: %s", constructor);
		}

		// verify class methods
		if(Modifier.isFinal(cls.getModifiers())) {
			throw RestoException.format("Data class must not be final: %s", cls);
		}
		// Offending methods are collected rather than thrown one at a time, so a single exception
		// lists all of them, one per line.
		final List<Method> finalMethods = Lists.newArrayList();
		for(Method method: cls.getDeclaredMethods()) {
			if(!Modifier.isFinal(method.getModifiers())) {
				continue;
			}
			if(method.getDeclaringClass() == Object.class) {
				continue;
			}
			if(method.getDeclaringClass() == Entity.class) {
				continue;
			}
			if(method.getDeclaringClass() == CachedEntity.class) {
				continue;
			}
			if(method.isSynthetic()) {
				continue;
			}
			if(Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			// Private and package-private final methods are not reported.
			if(!(Modifier.isPublic(method.getModifiers())) && !(Modifier.isProtected(method.getModifiers()))) {
				continue;
			}

			// a final no-argument defaultToString() is allowed
			if (method.getParameterTypes().length == 0 && "defaultToString".equals(method.getName()))
				continue;

			finalMethods.add(method);
		}
		if(!finalMethods.isEmpty()) {
			throw RestoException.format("Data class's methods must not be final:%n%s", Joiner.on("\n").join(finalMethods));
		}
		
		// verify that the class can be converted by resto.db.XMLConverter
		// not applicable to abstract classes, so we ignore them
		if(!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
			try {
				XMLConverter.INSTANCE.getConverter(cls);
			} catch (Exception e) {
				// Any failure while building the XML converter is wrapped with the class name, so
				// the original cause stays attached to the message.
				throw RestoException.wrap(e).format("Class cannot be converted: %s", cls);
			}
		}
	}
	
	/**
	 * Prepare and run actual conversion.
	 */
	protected abstract void convertDataClassImpl() throws NoSuchFieldException;
	
	@NotNull
	protected abstract TypeConverter getTypeConverter();
	
	@NotNull
	protected abstract String getClassIndent();
	
	@NotNull
	protected abstract String getMemberIndent();
	
	protected void generateClassJavadoc() {
		final JavaSourceParser javaSourceParser = config.getJavaSourceParser();
		// The parser is shared through the config, so the indent must be set before every lookup,
		// or the previous caller's indent would be used. An empty result means there is no
		// javadoc, and nothing is printed.
		javaSourceParser.setIndent(getClassIndent());	
		final String javadoc = javaSourceParser.getClassJavadoc(cls);
		if(!javadoc.isEmpty()) {
			pw.println(javadoc);
		}
	}
	
	protected void generateEnumJavadoc() {
		final JavaSourceParser javaSourceParser = config.getJavaSourceParser();
		javaSourceParser.setIndent(getClassIndent());	
		final String javadoc = javaSourceParser.getEnumJavadoc(cls);
		if(!javadoc.isEmpty()) {
			pw.println(javadoc);
		}
	}
	
	protected void generateFieldJavadoc(@NotNull Field field) {
		final JavaSourceParser javaSourceParser = config.getJavaSourceParser();
		// Fields and enum constants use the member indent, unlike the class-level helpers above.
		javaSourceParser.setIndent(getMemberIndent());
		final String fieldJavadoc = javaSourceParser.getFieldJavadoc(field);
		if(!fieldJavadoc.isEmpty()) {
			pw.println(fieldJavadoc);
		}
	}
	
	protected void generateEnumConstantJavadoc(@NotNull Enum<?> value) throws NoSuchFieldException {
		final JavaSourceParser javaSourceParser = config.getJavaSourceParser();
		javaSourceParser.setIndent(getMemberIndent());
		// The constant's public field is looked up by its name, and a NoSuchFieldException
		// propagates out of this method. The localized text built below is passed along with the
		// field.
		final String enumConstantJavadoc = javaSourceParser.
				getEnumConstantJavadoc(value.getClass().getField(value.name()), getLocalizableFieldValue(value));
		if(!enumConstantJavadoc.isEmpty()) {
			pw.println(enumConstantJavadoc);
		}		
	}
	
	/**
	 * Builds one part for each localizable enum type in
	 * LocalizationUtil.LOCALIZABLE_ENUM_FIELD_NAMES that the constant's class is assignable to,
	 * and joins the parts with spaces. If a message is found, for example Hot, the part is the
	 * JavaScript-escaped text followed by a period, giving Hot.; if no message is found, the part
	 * is the mapped field name followed by not localized!. A constant of no listed type yields an
	 * empty string.
	 */
	@NotNull
	private String getLocalizableFieldValue(@NotNull Enum<?> value) {
		final StringBuilder sb = new StringBuilder();
		for(Map.Entry<Class<? extends LocalizableEnum>, String> entry : LocalizationUtil.LOCALIZABLE_ENUM_FIELD_NAMES.entrySet()) {
			if(entry.getKey().isAssignableFrom(value.getClass())) {
				// The message source is fetched from the service locator on each match, so a
				// locator must be active when this runs.
				final MessageSourceAdapter messageSourceAdapter = RestoServiceLocator.get(MessageSourceAdapter.class);
				final String localizedValue = messageSourceAdapter.tryGetMessage(LocalizationUtil.getEnumResourceId((Enum<? extends LocalizableEnum>) value, entry.getValue()));
				if(sb.length() > 0) {
					sb.append(" ");
				}
				if(localizedValue != null) {
					sb.append(Escape.js(localizedValue)).append(".");
				} else {
					sb.append(entry.getValue()).append(" not localized!");
				}
				
			}
		}
		return sb.toString();
	}
	
}
