/*
 * Immutable holder of the settings a converter run needs. It is built once in main and passed to
 * the generator and the entity converters, which read the output folder, module code, APIv3 flag,
 * class resolver and javadoc parser from it.
 */
package resto.tool.classconverter;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityClassesResolver;
import resto.tool.classconverter.javasource.JavaSourceParser;

/**
 * Settings of the class converter.
 */
public class ConverterConfig {
	
	/**
	 * Destination folder for the final C# classes
	 */
	@NotNull
	private final Path outputDirectory;
	
	/**
	 * Generate services in accordance with APIv3 protocol
	 */
	private final boolean servicesApiV3;
	
	/**
	 * String code of a server module with converting classes
	 */
	@NotNull
	private final String code;
	
	/**
	 * Resolver of the entity classes to convert
	 */
	@NotNull
	private final EntityClassesResolver classesResolver;
	
	/**
	 * Parser providing javadoc of the source classes, fields and enums
	 */
	@NotNull
	private final JavaSourceParser javaSourceParser;
	
	/**
	 * Values are stored as given, without checks. All readers share the one JavaSourceParser
	 * instance, and its indent is changed by the javadoc helpers before each lookup.
	 */
	public ConverterConfig(@NotNull final Path outputDirectory, 
			final boolean servicesApiV3, @NotNull final String code, 
			@NotNull final EntityClassesResolver classesResolver, @NotNull final JavaSourceParser javaSourceParser) {
		this.outputDirectory = outputDirectory;
		this.servicesApiV3 = servicesApiV3;
		this.code = code;
		this.classesResolver = classesResolver;
		this.javaSourceParser = javaSourceParser;
	}

	@NotNull
	public Path getOutputDirectory() {
		return outputDirectory;
	}

	public boolean isServicesApiV3() {
		return servicesApiV3;
	}
	
	@NotNull
	public String getCode() {
		return code;
	}
	
	@NotNull
	public JavaSourceParser getJavaSourceParser() {
		return javaSourceParser;
	}
	
	@NotNull
	public EntityClassesResolver getClassesResolver() {
		return classesResolver;
	}
	
}
