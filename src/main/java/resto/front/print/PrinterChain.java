/*
 * Prints text on the first printer of an ordered list and, each time the asynchronous print fails,
 * moves to the next printer that is not a NullPrinter until one succeeds or none remain. print
 * starts a shared iterator on its first call. PrinterChainCallback.failed advances that iterator,
 * switches the current printer and calls print again, so callbacks nest and success or final
 * failure travels back to the caller's callback. Text that reaches the second printer gets a
 * redirect header naming the main printer.
 */
package resto.front.print;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.devices.IPrinterDevice;
import resto.devices.NullPrinter;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Exceptions;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RestoLogger;

/**
 * Реализация "цепочки" принтеров. 
 * Здесь главный принтер - тот, который задан в конструкторе (принтер верхнего уровня дерева принтеров).
 * Первый элемент в цепочке - принтер на котором первый раз выполняется печать.
 * Если первый принтер недоступен, то печать переходит к следующему и так далее. 
 */
public class PrinterChain implements IPrinterDevice {
    public static final RestoLogger LOG = RestoLogger.getLogger(PrinterChain.class);

    /**
     * Printers are tried in this order. Nulls from the constructor are dropped, and index 0 is the
     * main printer, whose name and font widths the chain reports.
     */
    private final List<IPrinterDevice> printers;
    /**
     * Null until the first print, then shared with every callback and never reset, so a later
     * print continues on whichever printer was last reached.
     */
    private Iterator<IPrinterDevice> printerIterator;
    private IPrinterDevice currentPrinter;
    /**
     * Set once a print completes on a non-main printer while a session user exists; it is never
     * cleared.
     */
    private boolean isMessageSent;
    private final String redirectHeaderText;
    
    /**
     * Follows each chain's first printer until a non-chain device is reached; null yields null.
     * The identity set throws on a loop, for example chain A starting with chain B, which starts
     * with A.
     */
    @Nullable
    public static IPrinterDevice getMainPrinter(@Nullable IPrinterDevice printer) {
        IdentityHashSet<IPrinterDevice> circularReferenceDetectSet = new IdentityHashSet<IPrinterDevice>();
        while(printer instanceof PrinterChain) {
            if (!circularReferenceDetectSet.add(printer))
                throw RestoException.format("Circular reference detected: %s", printer);
            printer = ((PrinterChain)printer).getMainPrinter();
        }
        return printer;
    }

    public static String getRedirectHeaderText(final String targetName) {
        return LocalizationUtil.getMessage(RestoServerResources.Destination) 
            + targetName + "<f2>\n------------------------------------------\n";
    }

    public static PrinterChain getInstance(final String targetName, IPrinterDevice... printerChainList) {
        final String defaultRedirectHeaderText = getRedirectHeaderText(targetName);
        return new PrinterChain(defaultRedirectHeaderText, printerChainList);
    }

    public static PrinterChain getInstance(IPrinterDevice mainPrinter) {
        // The constructor drops the trailing null, so this chain holds only mainPrinter and has
        // nothing to fall back to.
        return new PrinterChain("", mainPrinter, null);
    }

    /** Не использовать этот конструктор напрямую! */
    private PrinterChain(@NotNull final String redirectHeaderText, @NotNull IPrinterDevice... printersArray) {
        printers = new ArrayList<IPrinterDevice>();
        printerIterator = null;
        isMessageSent = false;
        this.redirectHeaderText = redirectHeaderText;
        if (printersArray.length == 0) throw Exceptions.illegalArgument("Argument 'mainPrinter' is empty");
        for (IPrinterDevice printer : printersArray) {
            if (printer != null)
                printers.add(printer);
        }
    }

    public IPrinterDevice getMainPrinter() {
        return printers.get(0);
    }

    @Override
    public void print(final String text, final Callback<AgentOkResult> callback) {
        String fulltext = text;
        if (printerIterator == null) {
            printerIterator = printers.iterator();
            currentPrinter = printerIterator.next(); // Пробуем на первом принтере в списке
        } else if (printers.size() > 1 && currentPrinter.equals(printers.get(1))) {
                fulltext = redirectHeaderText + text;
        }
        //noinspection ConstantConditions
        logText(fulltext);
        // Retries reuse fulltext, header included.
        currentPrinter.print(fulltext, new PrinterChainCallback(callback, this, fulltext));
    }

    private void logText(final String text) {
        if (LOG.isDebugEnabled())
            LOG.debug("Printing  to " + currentPrinter.getFriendlyName() + "\n" + text);
    }

    /**
     * The name and font widths always come from the main printer, even while a fallback printer is
     * printing.
     */
    @Override
    public String getFriendlyName() {
        return getMainPrinter().getFriendlyName();
    }

    @Override
    public int getFont0Width() {
        return getMainPrinter().getFont0Width();
    }

    @Override
    public int getFont1Width() {
        return getMainPrinter().getFont1Width();
    }

    @Override
    public int getFont2Width() {
        return getMainPrinter().getFont2Width();
    }

    /**
     * Callbacks nest one level per printer tried, and each level forwards completion or final
     * failure outward to the original callback.
     */
    public class PrinterChainCallback implements Callback<AgentOkResult> {
        private final Callback<AgentOkResult> callback;
        private final PrinterChain chain;
        private final String text;

        public PrinterChainCallback(final Callback<AgentOkResult> callback, final PrinterChain chain, final String text) {
            this.callback = callback;
            this.chain = chain;
            this.text = text;
        }

        @Override
        public void completed(final AgentOkResult result) {
            callback.completed(result);

            if (chain.printers.size() > 1 && chain.currentPrinter != null &&
                    (!chain.printers.get(0).equals(chain.currentPrinter) && !chain.isMessageSent)) {
                final User user = TerminalSessionImpl.getUserSafe();
                if (user != null) {
                    chain.isMessageSent = true;
                }
            }
        }

        @Override
        public void failed(final AgentErrorResult result) {
            IPrinterDevice nextPrinter = null;
            // Because this walks the shared iterator, each printer is tried at most once across
            // all nesting levels.
            while(chain.printerIterator.hasNext()) {
                nextPrinter = chain.printerIterator.next();
                if (nextPrinter != null && nextPrinter instanceof NullPrinter == false)
                    break;
                else
                    nextPrinter = null;
            }
            if (nextPrinter == null) {
                PrinterChain.LOG.debug("No printers left. Failing print.");
                if (callback != null) {
                    callback.failed(result);
                }
            }
            else {
                // Set before calling print so that its second-printer check sees the new printer.
                chain.currentPrinter = nextPrinter;
                chain.print(text, this);
            }
        }
    }
}
