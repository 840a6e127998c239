/*
 * An appender that stores the formatted text of each event in the RequestInfo returned for the
 * current call, so a call keeps only its latest log line. Events are dropped when the supplier
 * returns null. Formatting uses one shared layout from LoggerSetupHelper instead of a configured
 * layout, which is why requiresLayout returns false.
 */
package resto.utils.log4j;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;

import resto.monitoring.activity.RequestInfo;
import resto.utils.reflect.ReflectionUtil;

/**
 * Аппендер, выполняющий запоминание последнего сообщения в логе.
 */
public class LastLogEventAppender extends AppenderSkeleton
{
    /**
     * Shared by all instances; any layout set on the appender is not used by append.
     */
    private static final Layout TEMPLATE_LAYOUT = LoggerSetupHelper.createLayout();

    @NotNull
    private Supplier<RequestInfo> currentCallSupplier;

    /** Имя аппендера берется из имени класса вызывающего кода. */
    @Deprecated
    public LastLogEventAppender(@NotNull final Supplier<RequestInfo> currentCallSupplier)
    {
        // The name is the simple class name of the caller; for example, com.example.Foo gives
        // "Foo".
        StackTraceElement caller = ReflectionUtil.getCallerStackElement();
        // Простое имя класса вызывающего кода
        //noinspection ConstantConditions
        this.name = StringUtils.substringAfterLast(caller.getClassName(), ".");
        this.currentCallSupplier = currentCallSupplier;
    }

    public LastLogEventAppender(@NotNull final String name,
                                @NotNull final Supplier<RequestInfo> currentCallSupplier)
    {
        this.name = name;
        this.currentCallSupplier = currentCallSupplier;
    }

    @Override
    protected void append(final LoggingEvent event)
    {
        // The supplier is asked on every event, so each event goes to whichever call is current at
        // that moment.
        RequestInfo callInfo = currentCallSupplier.get();
        if (callInfo != null)
        {
            // Each event overwrites the previous one, so only the last line is kept.
            callInfo.setLastLoggingEvent(TEMPLATE_LAYOUT.format(event));
        }
    }

    @Override
    public boolean requiresLayout()
    {
        return false;
    }

    @Override
    public void close()
    {
    }
}
