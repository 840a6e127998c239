/*
 * Test helpers for the XML the RPC servlet reads and writes: an argument element in the form of the server's
 * own XMLConverter, the text of the first element of a name in an answer, and a main() run in a JVM of its own
 * (the command-line tools set their own runtime context and Spring contexts).
 */
package resto;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customization.EditionManager;
import resto.db.XMLConverter;
import resto.rpc.RPCHeaders;
import resto.security.passwords.DefaultPasswords;
import resto.web.ServerEditions;

public final class RpcXml {

    private RpcXml() {
    }

    /**
     * The element "name" holding the value as XMLConverter writes it, e.g. arg("id", Guid.class, id).
     */
    @NotNull
    public static String arg(@NotNull String name, @NotNull Type type, @Nullable Object value) {
        final String xml = XMLConverter.INSTANCE.getXml(type, value);
        if (!xml.startsWith("<r") || !xml.endsWith("</r>")) {
            throw new IllegalStateException("Unexpected XMLConverter root: " + xml);
        }
        return "<" + name + xml.substring(2, xml.length() - 4) + "</" + name + ">";
    }

    /**
     * A call of the operation from a back-office client of the current version, as the administrator (the
     * headers ServerFixture.rpc sends), for tests that change a header or the body.
     */
    @NotNull
    public static HttpRequest.Builder request(@NotNull ServerFixture fixture, @NotNull String service,
                                              @NotNull String method) {
        return HttpRequest.newBuilder(fixture.uri("/services/" + service + "?methodName=" + method))
                .header("Content-Type", "text/xml; charset=UTF-8")
                .header(RPCHeaders.AUTH_TYPE.getName(), ClientTypes.BACK)
                .header(RPCHeaders.BACK_VERSION.getName(), Version.getCurrentVersion().getLongDescription())
                .header(RPCHeaders.EDITION.getName(), (EditionManager.INSTANCE.current().isChain()
                        ? ServerEditions.CHAIN : ServerEditions.RMS).name())
                .header(RPCHeaders.LOGIN.getName(), ServerFixture.ADMIN_LOGIN)
                .header(RPCHeaders.PASSWORD_HASH.getName(), DefaultPasswords.ADMIN.getSha1Hash());
    }

    /**
     * The text of the first element "name" of the XML, or null when there is none (or it is empty).
     */
    @Nullable
    public static String text(@NotNull String xml, @NotNull String name) {
        final Matcher matcher = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Runs mainClass.main(args) in a new JVM with the test classpath in the directory dir; returns the exit code
     * and leaves the output in dir/out.txt.
     */
    public static int runMain(@NotNull File dir, @NotNull Class<?> mainClass, @NotNull String... args) throws Exception {
        final List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String jvmArg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (jvmArg.startsWith("--add-opens")) {
                command.add(jvmArg);
            }
        }
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add(mainClass.getName());
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not end in 3 minutes");
        }
        return process.exitValue();
    }

    @NotNull
    public static String output(@NotNull File dir) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(dir, "out.txt").toPath()), StandardCharsets.UTF_8);
    }
}
