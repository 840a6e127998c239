/*
 * Command-line entry point that turns the entity classes found in the given directories into C#
 * code. main parses the options into a ConverterConfig. process then installs a runtime context
 * without database use, starts a Spring service locator, sorts and registers the found classes,
 * picks out the remote services and passes both lists to CSharpGenerator. The locator is active
 * only inside runWithLocator and is closed when generation ends or fails.
 */
package resto.tool.classconverter;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.core.SpringServiceLocator;
import resto.db.PathEntityClassesResolver;
import resto.db.metadata.ClassesRegistry;
import resto.rpc.RemoteService;
import resto.rpc.ServiceCaller;
import resto.server.RuntimeContext;
import resto.tool.args.CmdArguments;
import resto.tool.classconverter.csharp.CSharpGenerator;
import resto.tool.classconverter.csharp.CSharpJavadocConverter;
import resto.tool.classconverter.javasource.JavaSourceParser;
import resto.tool.classconverter.javasource.StandardSourceProvider;
import resto.utils.FileUtil;
import resto.utils.log4j.LoggerSetupHelper;
import resto.utils.log4j.MockRestoLoggingProperties;
import resto.utils.log4j.RestoLogger;

/**
 * Command-line tool which converts Java data classes (entities) and remote services into C# code.
 */
public class ClassConverter {
	
	private static final RestoLogger LOG = RestoLogger.getLogger();
	
	@NotNull
	private ConverterConfig config;

	public ClassConverter(@NotNull final ConverterConfig config) {
		this.config = config;
	}

	public static void main(String[] args) throws Exception {
		// Logging is set up before anything else runs, into a logs directory resolved against the
		// working directory.
		LoggerSetupHelper.initLogger(new File("logs"), new MockRestoLoggingProperties());

		Option opOutputDir = Option.builder("cos").longOpt("cs-output-dir").required(true).hasArg(true)
				.desc("Path where the generated files to be stored").build();

		Option opClassesDir = Option.builder("cd").longOpt("classes-dirs").required(true).hasArg(true)
				.desc("Paths with classes to be converted. Each path is separated by ';'").build();

        Option opModuleCode = Option.builder("mc").longOpt("module-code").required(true).hasArg(true)
                .optionalArg(true).desc("String code of a server module with classes").build();

		Option opServicesApiV3 = Option.builder("apiV3").longOpt("services-apiV3").required(false).hasArg(false)
				.desc("Convert services in accordance with APIv3 protocol").build();

		CommandLine cmd = CmdArguments.parse(ClassConverter.class, args, opOutputDir, opClassesDir, opModuleCode,
				opServicesApiV3);

		Path csOutputDir = CmdArguments.toPathStrict(cmd, opOutputDir);
        // One option value holds several directories separated by semicolons, so a;b gives two
        // paths. The same list feeds both the source parser and the class resolver.
        List<Path> classesDirs = CmdArguments.toPathListStrict(cmd, opClassesDir, ";");
        // An absent module code becomes an empty string rather than null, which matches the
        // non-null code field in ConverterConfig.
        String code = CmdArguments.toStringOrEmpty(cmd, opModuleCode);
		// The APIv3 flag takes no value; its presence alone turns it on.
		boolean apiV3Services = CmdArguments.isOptionPresent(cmd, opServicesApiV3);

		// Javadoc for the output is read from the sources in the same directories and converted by
		// CSharpJavadocConverter.
		JavaSourceParser javaSourceParser = new JavaSourceParser(new StandardSourceProvider(classesDirs),
				new CSharpJavadocConverter());
		ConverterConfig config = new ConverterConfig(csOutputDir, apiV3Services, code, 
                new PathEntityClassesResolver(classesDirs), javaSourceParser);

		ClassConverter classConverter = new ClassConverter(config);
		classConverter.process();
	}
	
	private void process() {
		FileUtil.checkedMakeDir(config.getOutputDirectory());

		// The runtime context is installed before the Spring locator is created, so it is already
		// in place while the locator starts.
		RuntimeContext runtimeContext = new ClassConverterRuntimeContext();
		RuntimeContext.setRuntimeContext(runtimeContext);

		try (SpringServiceLocator serviceLocator = new SpringServiceLocator("/spring/classconverter.xml",
                "/spring/replication.xml")) {
            RestoServiceLocator.runWithLocator(serviceLocator, () -> {

                List<Class<?>> classesToConvert = new LinkedList<>(config.getClassesResolver().getEntityClasses());
                // A copy is sorted by fully qualified name, so the classes are processed in the
                // same order on every run, whatever order the resolver returns.
                classesToConvert.sort(Comparator.comparing(Class::getName));

                LOG.info.format("Found %s classes to convert", classesToConvert.size());

                ClassesRegistry classesRegistry = serviceLocator.getService(ClassesRegistry.class);
                classesRegistry.setClasses(classesToConvert);

                Collection<ServiceCaller<?>> servicesToConvert = new ArrayList<>();

                for (Class<?> cls : classesToConvert) {
                    // Classes marked as remote services are also wrapped as service callers. They
                    // stay in the class list too, so the generator sees them in both collections.
                    if (cls.isAnnotationPresent(RemoteService.class)) {
                        servicesToConvert.add(ServiceCaller.of(cls));
                    }
                }

                CSharpGenerator generator = new CSharpGenerator(config);
                // If errors are collected during generation, convert throws one summary exception,
                // and it propagates out of main.
                generator.convert(classesToConvert, servicesToConvert);
            });
		}
	}
	
	/**
	 * Runtime context of the converter: no database, no class loading and no background tasks.
	 */
	public static class ClassConverterRuntimeContext extends RuntimeContext {

		/**
		 * The flags and override properties are set in the constructor, so the context is fully
		 * configured before process installs it.
		 */
		public ClassConverterRuntimeContext() {
			usesDatabase = false;
			loadClasses = false;

			getOverrideProperties().setProperty("disable-background-tasks", "true");
			getOverrideProperties().setProperty("create-fresh-db", "true");
			getOverrideProperties().setProperty("startup-log-max-archive-count", "0");
		}
	}

}
