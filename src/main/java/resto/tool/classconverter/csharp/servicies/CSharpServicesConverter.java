/*
 * Writes one C# source file for a collection of service callers through the inherited writer:
 * using directives, the header, a client factory section, then every service's interface and
 * class, then the footer. The factory section is a public interface with one getter per service,
 * an internal class that builds each client lazily, and a public static class that resolves the
 * interface from the DI container and forwards each getter to it. All four service loops walk the
 * same collection in the same order, so member names line up across sections. A failure for one
 * service is recorded in the error holder and the loop moves on rather than aborting the file.
 */
package resto.tool.classconverter.csharp.servicies;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.rpc.ServiceCaller;
import resto.tool.classconverter.ConverterConfig;
import resto.tool.classconverter.ErrorsHolder;
import resto.tool.classconverter.csharp.CSharpAccessModifier;
import resto.tool.classconverter.csharp.CSharpBaseConverter;
import resto.utils.log4j.RestoLogger;

public class CSharpServicesConverter extends CSharpBaseConverter {

    private static final  RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final Collection<ServiceCaller<?>> services;

    @NotNull
    private final Function<ServiceCaller<?>, String> serviceNameFunction;

    public CSharpServicesConverter(@NotNull final Collection<ServiceCaller<?>> services,
                                   @NotNull final Function<ServiceCaller<?>, String> serviceNameFunction,
                                   @NotNull final String namespace,
                                   @NotNull final ConverterConfig config,
                                   @NotNull final PrintWriter pw,
                                   @NotNull final ErrorsHolder errorsHolder) {
        super(namespace, config, pw, errorsHolder);
        this.services = services;
        this.serviceNameFunction = serviceNameFunction;
    }

    @Override
    public void convert() {
        // Everything goes to one writer in sequence, so this order is the layout of the output;
        // the footer has to come after all service code.
        writeCSharpUsing();
        writeCSharpHeader();
        writeServiceFactory();
        convertServices();
        writeCSharpFooter();
    }

    @Override
    protected void writeCSharpUsing() {
        pw.println("using System;");
        pw.println("using System.Collections.Generic;");
        pw.println("");
        pw.println("using System.Threading.Tasks;");
        pw.println("using Resto.Framework.Common;");
        pw.println("using Resto.Framework.Common.DependencyInjection;");
        pw.println("using Resto.Framework.Data;");
        pw.println("using Resto.Framework.Attributes.JetBrains;");
        pw.println("");
    }

    private void writeServiceFactory() {
        LOG.info("Creating service client factory");

        pw.println("    " + CSharpAccessModifier.Mod.PUBLIC + " interface " + getInterfaceName("ServiceClientFactory"));
        pw.println("    {");

        writeServiceFactoryGetters();

        pw.println("    }");
        pw.println();

        // The internal class implements the interface written just above, so both must be built
        // from the same getInterfaceName argument.
        pw.println("    " + CSharpAccessModifier.Mod.INTERNAL + " class " + withModuleCode("ServiceClientFactoryInternal") + " : " + getInterfaceName("ServiceClientFactory"));
        pw.println("    {");

        writeServiceFactoriesImplFields();
        writeServiceFactoriesImplGetters();

        pw.println("    }");
        pw.println();

        pw.println("    " + CSharpAccessModifier.Mod.PUBLIC + " static class " + withModuleCode("ServiceClientFactory"));
        pw.println("    {");
        // The generated property resolves from DiHelper.Container on every access, so the static
        // getters always reach whatever implementation is registered for the interface at call
        // time.
        pw.println("        " + CSharpAccessModifier.Mod.PRIVATE + " static " + getInterfaceName("ServiceClientFactory") + " Instance");
        pw.println("        {");
        pw.println("            get {");
        pw.println("                 return DiHelper.Container.Resolve<" + getInterfaceName("ServiceClientFactory") + ">();");
        pw.println("            }");
        pw.println("        }");

        writeServiceFactoriesGettersImpl();
        pw.println("    }");

    }

    @NotNull
    private String getInterfaceName(@NotNull final String defaultName) {
        final String interfaceName = "I" + withModuleCode(defaultName);
        return interfaceName;
    }

    private void writeServiceFactoryGetters() {
        for (ServiceCaller<?> service : services) {
            try {
                final Class<?> intr = service.getServiceClass();
                final String name = intr.getSimpleName();

                // For a service class named OrderService this writes IOrderService OrderService {
                // get; }; the simple name serves as both the interface suffix and the property
                // name.
                pw.printf("        I%s %s { get; } ", name, name);
                pw.println();
            } catch(final Exception e) {
                errorsHolder.appendError(String.format("Cannot add getter to service %s", service.getServiceClass().getName()), e);
            }
        }
    }

    private void writeServiceFactoriesImplFields() {
        for (ServiceCaller<?> service : services) {
            try {
                final Class<?> intr              = service.getServiceClass();
                final String   name              = intr.getSimpleName();

                // For OrderService this writes a private readonly Lazy<IOrderService> named
                // orderService that constructs new OrderService() on first Value access; the
                // getters written next read that field, so both places must uncapitalize the name
                // the same way.
                pw.printf("        %s readonly Lazy<I%s> %s = new Lazy<I%s>(() => new %s());",
                        CSharpAccessModifier.Mod.PRIVATE, name, StringUtils.uncapitalize(name), name, name);
                pw.println();
            } catch(final Exception e) {
                errorsHolder.appendError(String.format("Cannot add field for service %s", service.getServiceClass().getName()), e);
            }
        }
    }

    private void writeServiceFactoriesImplGetters() {
        for (ServiceCaller<?> service : services) {

            try {
                final Class<?> intr              = service.getServiceClass();
                final String   name              = intr.getSimpleName();

                // Expression-bodied property returning the lazy field's Value, using the same
                // uncapitalized field name as above.
                pw.printf("        %s I%s %s => %s.Value;", CSharpAccessModifier.Mod.PUBLIC, name, name, StringUtils.uncapitalize(name));
                pw.println();
            } catch(final Exception e) {
                errorsHolder.appendError(String.format("Cannot add getter to service %s", service.getServiceClass().getName()), e);
            }
        }
    }

    private void writeServiceFactoriesGettersImpl() {
        for (ServiceCaller<?> service : services) {
            try {
                final Class<?> intr              = service.getServiceClass();
                final String   name              = intr.getSimpleName();

                // Static forwarding property, e.g. OrderService whose get returns
                // Instance.OrderService.
                pw.printf("        %s static I%s %s ", CSharpAccessModifier.Mod.PUBLIC, name, name);
                pw.println();
                pw.println("        {");
                pw.printf("            get { return Instance.%s; } ", name);
                pw.println();
                pw.println("        }");
            } catch(final Exception e) {
                errorsHolder.appendError(String.format("Cannot add getter to service %s", service.getServiceClass().getName()), e);
            }
        }
    }


    private void convertServices() {
        // Collected into a list so the same converter instances can be walked twice; a stream
        // could only be consumed once.
        final Iterable<CSharpServiceConverter> serviceGenerators = services.stream()
                .map(service -> new CSharpServiceConverter(service, serviceNameFunction, config, pw, errorsHolder))
                .collect(Collectors.toList());
        // Every service interface is written before any service class, each pass being a full loop
        // over the converters.
        convertServices(serviceGenerators, CSharpServiceConverter::writeServiceInterface);
        convertServices(serviceGenerators, CSharpServiceConverter::writeServiceClass);
    }

    private void convertServices(@NotNull final Iterable<CSharpServiceConverter> serviceGenerators,
                                 @NotNull final Consumer<CSharpServiceConverter> operation) {
        for (final CSharpServiceConverter serviceGenerator: serviceGenerators) {
            try {
                // A failure loses only that service's output for this pass; the error is recorded
                // and the next converter runs, while any text it already printed stays in the
                // writer.
                operation.accept(serviceGenerator);
            } catch(final Exception e) {
                errorsHolder.appendError(String.format("Cannot convert service class %s", serviceGenerator.getServiceClass().getName()), e);
            }
        }
    }
}
