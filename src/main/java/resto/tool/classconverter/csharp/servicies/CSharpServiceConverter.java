package resto.tool.classconverter.csharp.servicies;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.MemberValuePair;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.rpc.ServiceCaller;
import resto.rpc.ServiceMethodCaller;
import resto.tool.classconverter.ConverterConfig;
import resto.tool.classconverter.ErrorsHolder;
import resto.tool.classconverter.csharp.CSharpAccessModifier;
import resto.tool.classconverter.csharp.CSharpTypeConverter;
import resto.tool.classconverter.javasource.JavaSourceParser;
import resto.utils.log4j.RestoLogger;

@SuppressWarnings("SpellCheckingInspection")
public class CSharpServiceConverter {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Literal pattern for the double-quote character. It strips the quotes from string-literal
     * annotation values as they appear in source text, so a value written as "id" becomes id.
     */
    private static final Pattern DOUBLE_QUOTATIONS_PATTERN = Pattern.compile("\"", Pattern.LITERAL);

    @NotNull
    private final ServiceCaller<?> service;
    @NotNull
    private final ConverterConfig config;
    @NotNull
    private final PrintWriter pw;
    @NotNull
    private final ErrorsHolder errorsHolder;
    /**
     * Produces the remote service name that is passed to every RemoteMethodCaller in the generated
     * constructor.
     */
    @NotNull
    private final Function<ServiceCaller<?>, String> serviceNameFunction;

    public CSharpServiceConverter(@NotNull ServiceCaller<?> service,
                                  @NotNull Function<ServiceCaller<?>, String> serviceNameFunction,
                                  @NotNull ConverterConfig config,
                                  @NotNull PrintWriter pw,
                                  @NotNull ErrorsHolder errorsHolder) {
        this.service = service;
        this.serviceNameFunction = serviceNameFunction;
        this.config = config;
        this.pw = pw;
        this.errorsHolder = errorsHolder;
    }

    /**
     * Only the first group gets source Javadoc; the callback group is closed with ';' by
     * writeMethod with isInterface true, and the Task group has no Javadoc.
     */
    public void writeServiceInterface() {
        LOG.info.format("Writing service interface for %s (%s)", service.getServiceClass().getName(), service.getServiceName());
        pw.printf("    " + CSharpAccessModifier.Mod.PUBLIC + " interface I%s", service.getServiceClass().getSimpleName());
        pw.println();
        pw.println("    {");

        // Generate non-async methods
        pw.println("        #region Synchronous versions");
        writeServiceMethodsCall(true, false, true);
        pw.println("        #endregion");

        pw.println();

        // Generate async call-back methods
        pw.println("        #region asynchronous version");
        // Any failure here aborts the whole conversion, unlike the constructor loop in
        // writeServiceClass, which records the error and goes on.
        for (final ServiceMethodCaller method : service.getMethods()) {
            try {
                writeMethod(method.getMethod(), true);
            } catch (Exception e) {
                throw RestoException.wrap(e).format("Cannot convert service method %s", method.getName());
            }
        }
        pw.println("        #endregion");

        pw.println("        #region task version");
        writeServiceMethodsCall(true, true, false);
        pw.println("        #endregion");
        pw.println("    }");
    }

    /**
     * The class must implement every interface member, so it reuses the same signature helpers as
     * writeServiceInterface, with isInterface false so that bodies are written.
     */
    public void writeServiceClass() {
        final Class<?> cls = service.getServiceClass();
        LOG.info.format("Writing service class %s (%s)", cls.getName(), service.getServiceName());

        // Class definition
        pw.printf("    " + CSharpAccessModifier.Mod.INTERNAL + " class %s : I%s", cls.getSimpleName(), cls.getSimpleName());
        pw.println();

        // Fields
        pw.println("    {");
        // Declares one readonly field per method name, named after the Java method name plus
        // Caller; the constructor and all generated bodies refer to these same field names.
        for (final String methodName : service.getMethodNames()) {
            pw.printf("        %s readonly RemoteMethodCaller %sCaller;", CSharpAccessModifier.Mod.PRIVATE, methodName);
            pw.println();
        }
        pw.println();

        // Constructor
        pw.printf("        " + CSharpAccessModifier.Mod.INTERNAL + " %s()", cls.getSimpleName());
        pw.println();
        pw.println("        {");
        for (final ServiceMethodCaller method : service.getMethods()) {
            try {
                // The names passed to AddArg come from the service's own argument names, while the
                // signatures use the @Arg names from the source. AddArg pairs each name with the
                // C# type of the parameter at the same index.
                final String[] argNames = method.getArgumentNames();
                pw.println();
                pw.printf("            %sCaller = new RemoteMethodCaller(\"%s\", \"%s\");", method.getName(), serviceNameFunction.apply(service), method.getName());
                pw.println();
                for (int i = 0; i < argNames.length; i++) {
                    pw.printf("            %sCaller.AddArg(\"%s\", typeof(%s));", method.getName(), argNames[i], CSharpTypeConverter.convertArgumentType(method.getMethod(), i));
                    pw.println();
                }
            } catch (Exception e) {
                // The error is recorded and the loop continues, so the rest of the class is still
                // written even if this method's caller setup is incomplete.
                errorsHolder.appendError(String.format("Cannot convert method %s.%s", cls.getSimpleName(), method.getName()), e);
            }
        }
        pw.println("        }");

        pw.println();

        // Generate blocking methods
        pw.println("        #region Synchronous versions");
        writeServiceMethodsCall(false, false, false);
        pw.println("        #endregion");

        pw.println();

        // Generate async call-back methods
        pw.println("        #region asynchronous version");
        for (final ServiceMethodCaller method : service.getMethods()) {
            try {
                // With isInterface false, writeMethod leaves the signature open, so the body is
                // written here and forwards the same argument names and then both handlers.
                final String[] argNames = writeMethod(method.getMethod(), false);
                pw.println();
                pw.println("        {");
                pw.printf("            %sCaller.CallAsync(new object[] {", method.getName());
                writeArguments(argNames);
                pw.println("}, resultHandler, errorHandler);");
                pw.println("        }");
                pw.println();
            } catch (Exception e) {
                throw RestoException.wrap(e).format("Cannot convert service method %s", method.getName());
            }
        }
        pw.println("        #endregion");

        pw.println();

        // Generate async task methods
        pw.println("        #region task versions");
        writeServiceMethodsCall(false, true, false);
        pw.println("        #endregion");

        // End of class
        pw.println("    }");
        pw.println();
    }

    /**
     * isInterface chooses between a bare signature and one with a body, isTask chooses Task or
     * IServiceMethodCall, and withJavadoc prepends the method's source Javadoc. Any Throwable
     * aborts the conversion.
     */
    private void writeServiceMethodsCall(boolean isInterface, boolean isTask, boolean withJavadoc) {
        for (final ServiceMethodCaller method : service.getMethods()) {
            try {
                if (withJavadoc) {
                    generateMethodJavadoc(method.getMethod());
                }
                writeServiceMethodCall(method.getMethod(), isInterface, isTask);
            } catch (Throwable e) {
                throw RestoException.wrap(e).format("Cannot convert service method %s", method.getName());
            }
        }
    }

    private void generateMethodJavadoc(@NotNull Method method) {
        final JavaSourceParser javaSourceParser = config.getJavaSourceParser();
        // The indent is set on the shared parser before each lookup so that Javadoc lines up with
        // the eight-space member indentation.
        javaSourceParser.setIndent("        ");
        final String javadoc = javaSourceParser.getMethodJavadoc(method);
        // An empty result means there is no Javadoc, and nothing is printed.
        if (!javadoc.isEmpty()) {
            pw.println(javadoc);
        }
    }

    private void writeServiceMethodCall(@NotNull Method method, boolean isInterface, boolean isTask) {
        String name = method.getName();
        final String csMethodName = CSharpTypeConverter.convertToSharpMethodOrPropertyName(name);
        final String returnTypeName = CSharpTypeConverter.convertReturnType(method);
        // Void methods use object as the generic argument, so void ping becomes
        // IServiceMethodCall<object>, or Task<object>, with a PascalCase name.
        final String returnTypeArgumentName = method.getReturnType() == void.class ? "object" : returnTypeName;
        final String accessModifier = isInterface ? "" : CSharpAccessModifier.Mod.PUBLIC + " ";
        pw.printf("        %s%s<%s> %s(",
                accessModifier,
                (isTask ? "Task" : "IServiceMethodCall"),
                returnTypeArgumentName,
                csMethodName);
        final String[] argNames = writeServiceMethodArguments(method);
        if (isTask) {
            // Task forms append asyncState and an optional requestTimeout, leaving out the comma
            // when there are no arguments, e.g. "(…[CanBeNull] object asyncState, TimeSpan?
            // requestTimeout = null)".
            pw.printf("%s[CanBeNull] object asyncState, TimeSpan? requestTimeout = null", argNames.length == 0 ? "" : ", ");
        }
        pw.print(")");
        if (isInterface) {
            pw.println(';');
        } else {
            pw.println();
            pw.println("        {");

            pw.print("            ");

            // return [name]Caller.[Call|CreateCall]<[type]>(
            pw.printf("return ");
            // The field is addressed by the Java method name, not the converted C# name. The Task
            // form calls Call and the other form calls CreateCall.
            pw.printf("%sCaller.%s<%s>(", method.getName(), (isTask ? "Call" : "CreateCall"), returnTypeArgumentName);

            // [argument value1, value2, value3, ...]
            pw.printf("new object[] { ");
            writeArguments(argNames);
            pw.print(" }");

            if (isTask) {
                // [object asyncState, TimeSpan? requestTimeout]
                pw.print(", asyncState, requestTimeout");
            }

            // Call end
            pw.println(");");

            pw.println("        }");
            pw.println();
        }
    }

    @NotNull
    private String[] writeMethod(@NotNull Method method, boolean isInterface) {
        String name = method.getName();
        final String csMethodName = CSharpTypeConverter.convertToSharpMethodOrPropertyName(name);
        // The result handler is a plain Action for void methods and an Action of the converted
        // return type otherwise.
        final String csHandlerTypeName = method.getReturnType() == void.class ? "Action" : String.format("Action<%s>", CSharpTypeConverter.convertReturnType(method));
        final String accessModifier = isInterface ? "" : CSharpAccessModifier.Mod.PUBLIC + " ";
        pw.printf("        %svoid %s(", accessModifier, csMethodName);
        final String[] argNames = writeServiceMethodArguments(method);
        // The separator is written only when there are arguments, so a method with no arguments
        // gets "(AsyncErrorHandler errorHandler, Action resultHandler)".
        if (argNames.length > 0) {
            pw.printf(", ");
        }
        pw.printf("AsyncErrorHandler errorHandler, %s resultHandler", csHandlerTypeName);
        pw.print(")");
        // For the class nothing ends the line, because the caller writes the body right after the
        // signature.
        if (isInterface) {
            pw.println(";");
        }
        return argNames;
    }

    private String[] writeServiceMethodArguments(@NotNull Method method) {
        final JavaSourceParser javaSourceParser = config.getJavaSourceParser();
        // Source parameter i is paired with convertArgumentType(method, i), so the parsed
        // parameter order must match the method's reflective parameter order.
        final NodeList<Parameter> methodParameters = javaSourceParser.getMethodParameters(method);

        String[] argNames = new String[methodParameters.size()];
        for (int i = 0; i < methodParameters.size(); i++) {
            if (i > 0) {
                pw.print(", ");
            }

            final Parameter methodParameter = methodParameters.get(i);
            final String argName = getArgumentName(method, methodParameter);
            argNames[i] = argName;

            // Both annotations are checked on their own, so a parameter carrying both gets
            // [NotNull] [CanBeNull].
            boolean isNotNull = methodParameter.isAnnotationPresent(NotNull.class);
            boolean isNullable = methodParameter.isAnnotationPresent(Nullable.class);

            pw.printf("%s%s%s %s",
                    isNotNull ? "[NotNull] " : "",
                    isNullable ? "[CanBeNull] " : "",
                    CSharpTypeConverter.convertArgumentType(method, i),
                    argName);
        }
        return argNames;
    }

    @NotNull
    private static String getArgumentName(Method method, Parameter methodParameter) {
        Optional<AnnotationExpr> argAnnotation = methodParameter.getAnnotationByClass(Arg.class);
        if (!argAnnotation.isPresent()) {
            throw RestoException.format("Annotation @Arg not present for parameter '%s' of method %s", methodParameter, method);
        }

        // This stays null for a normal annotation without a value pair, or for a bare @Arg marker,
        // and that case then throws below.
        String argName = null;
        if (argAnnotation.get().isNormalAnnotationExpr()) {
            final NodeList<MemberValuePair> pairs = argAnnotation.get().asNormalAnnotationExpr().getPairs();
            for (MemberValuePair pair : pairs) {
                if ("value".equals(pair.getName().asString())) {
                    argName = DOUBLE_QUOTATIONS_PATTERN.matcher(pair.getValue().toString()).replaceAll("");
                    break;
                }
            }
        } else if (argAnnotation.get().isSingleMemberAnnotationExpr()) {
            argName = DOUBLE_QUOTATIONS_PATTERN.matcher(argAnnotation.get().asSingleMemberAnnotationExpr().getMemberValue().toString()).replaceAll("");
        }
        if (argName == null) {
            throw RestoException.format("No 'value' specified for @Arg annotation of parameter '%s' of method %s", methodParameter, method);
        }
        return argName;
    }

    /**
     * Writes the names separated by commas with no brackets around them. An empty array writes
     * nothing, which makes the call body "new object[] {  }".
     */
    private void writeArguments(@NotNull String[] argNames) {
        for (int i = 0; i < argNames.length; i++) {
            final String argName = argNames[i];
            if (i > 0) {
                pw.print(", ");
            }
            pw.printf("%s", argName);
        }
    }

    @NotNull
    public Class<?> getServiceClass() {
        return service.getServiceClass();
    }
}
