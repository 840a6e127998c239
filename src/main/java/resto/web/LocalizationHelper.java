/*
 * Sets the text localization language in the shared message source accessor and, when the current
 * terminal session is a TerminalSessionImpl, in that session too.
 */
package resto.web;

import java.util.Locale;

import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.localization.RestoMessageSourceAccessor;

public class LocalizationHelper {
    /**
     * Устанавливает язык для локализации текстов.
     * @param locale информация о локали.
     */
    public static void setLocale(Locale locale) {
        RestoMessageSourceAccessor accessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
        accessor.setCurrentLocale(locale);

        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        // instanceof is false when tryGet returns null or another TerminalSession type, so then
        // only the accessor's locale changes.
        if (terminalSession instanceof  TerminalSessionImpl tsi) {
            tsi.setLocale(locale);
        }
    }
}
