/*
 * Opens an interactive Groovy console on its own thread, with script variables taken from a map
 * given at construction. The launch method hands startConsoleInCurrentThread to a thread factory
 * shared by all instances. That method builds a fresh Binding from the map and runs the console in
 * the new thread. Exceptions raised there are logged and never reach the caller of launch, which
 * has already returned.
 */
package resto.admin;

import groovy.lang.Binding;
import groovy.ui.Console;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.NamedThreadFactory;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

public class GroovyConsole {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * One factory serves every instance, so each launch gets a new thread named after this class.
     */
    private static final NamedThreadFactory NAMED_THREAD_FACTORY = NamedThreadFactory.multiDaemon(GroovyConsole.class.getSimpleName());

    /**
     * The caller's map is kept by reference, not copied, so entries changed before the console
     * thread calls createBinding are visible to that console.
     */
    @NotNull
    private final Map<String, Object> bindings;

    static {
        // Runs once when the class is initialised, so it happens before any constructor or launch
        // call.
        ReflectionUtil.callStaticMethodByReflection(MdcUtils.class, "putStackraceWrapper", new Object[]{null});
        MdcUtils.putStacktraceWrapper(null);
    }

    public GroovyConsole(@NotNull Map<String, Object> bindings) {
        this.bindings = bindings;
    }

    /**
     * Each call returns a new Binding with one variable per map entry; an empty map gives a
     * binding with no variables.
     */
    public Binding createBinding() {
        Binding binding = new Binding();
        for (Map.Entry<String, Object> nextBinding : bindings.entrySet()) {
            binding.setVariable(nextBinding.getKey(), nextBinding.getValue());
        }
        return binding;
    }

    public void launch() {
        // The method returns as soon as the thread starts, while the console keeps running in that
        // thread.
        Thread thread = NAMED_THREAD_FACTORY.newThread(this::startConsoleInCurrentThread);
        thread.start();
    }

    private void startConsoleInCurrentThread() {
        try {
            Console console = new Console(createBinding());
            console.run();
        } catch (Exception e) {
            // Only Exception is caught here, after which the thread ends.
            LOG.error.format(e, "Error in Groovy console");
        }
    }
}
