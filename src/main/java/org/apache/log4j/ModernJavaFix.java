/*
 * Makes log4j 1.2 work on modern Java. log4j guesses "Java 1.1" when the java.version property
 * has no dot after the major number (e.g. "17"), and then keeps MDC switched off and ignores the
 * thread context class loader. apply() corrects both guesses; it must run before logging starts.
 * The class lives in log4j's package to reach the MDC's package-private state.
 */
package org.apache.log4j;

import java.lang.reflect.Field;

import org.apache.log4j.helpers.Loader;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.ThreadLocalMap;

public final class ModernJavaFix {

    private ModernJavaFix() {
    }

    public static synchronized void apply() {
        final MDC mdc = MDC.mdc;
        if (mdc.java1) {
            mdc.tlm = new ThreadLocalMap();
            mdc.java1 = false;
        }
        if (Loader.isJava1()) {
            try {
                final Field java1 = Loader.class.getDeclaredField("java1");
                java1.setAccessible(true);
                java1.setBoolean(null, false);
            } catch (ReflectiveOperationException | RuntimeException e) {
                LogLog.warn("Can't correct the Java version detected by log4j", e);
            }
        }
    }
}
