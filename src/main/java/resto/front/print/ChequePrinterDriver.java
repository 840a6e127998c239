/*
 * Abstract base for cash-register cheque-printer drivers that turns requests such as an X report,
 * text printing or a cash-drawer check into agent tasks queued for the register's agent. Every
 * request goes through putTask, which passes the outcome to the caller's callback and, when the
 * success result is a CashRegisterResult, then calls the overridable processCashRegisterResult
 * hook. Subclasses must say whether text printing is possible and give a default paper width. The
 * remaining capabilities get fixed defaults here.
 */
package resto.front.print;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.devices.CashRegister;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.AgentTask;
import resto.devices.agent.Callback;
import resto.front.cashdrawer.CashDrawerResult;
import resto.front.cashdrawer.CheckCashDrawerTask;
import resto.front.print.cheque.CashRegisterResult;
import resto.front.print.cheque.PrintTextTask;
import resto.front.print.cheque.XReportTask;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;

@DataClass
@ObsoleteFields({"code", "paperWidth"})
public abstract class ChequePrinterDriver extends PrinterDriver {

    protected ChequePrinterDriver() {
    }

    // The callback may be null. On success the caller is notified before the hook runs, and
    // failures never reach the hook.
    protected <T extends AgentOkResult> void putTask(final CashRegister device, AgentTask<T> task,
                                                     final Callback<? super T> callback) {
        AgentQueue.getInstance().putTask(device.getAgentId(), task, new Callback<T>() {
            @Override
            public void completed(T result) {
                if (callback != null) {
                    callback.completed(result);
                }
                if (result instanceof CashRegisterResult) {
                    processCashRegisterResult((CashRegisterResult) result, device);
                }
            }

            @Override
            public void failed(AgentErrorResult result) {
                if (callback != null) {
                    callback.failed(result);
                }
            }
        });
    }

    // Empty by default, so results are ignored unless a subclass overrides this.
    protected void processCashRegisterResult(CashRegisterResult cashRegisterResult, CashRegister device) {
    }

    public void doXReport(final Callback<? super CashRegisterResult> callback, CashRegister device) {
        putTask(device, new XReportTask(device.getId()), callback);
    }

    public abstract boolean canPrint();

    // The callback is used directly here, so it must not be null.
    public void print(String text, Callback<AgentOkResult> callback, Guid agentId, Guid deviceId) {
        // replaceAll treats the localized kitchen-call text as a regular expression and removes
        // every match from the text before printing.
        text = text.replaceAll(LocalizationUtil.getMessage(RestoServerResources.KitchenCall), "");
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        CashRegister cashRegister = em.get(CashRegister.class, deviceId);
        // When printing is unsupported, the callback fails at once with a message naming the
        // model, and no task is queued.
        if (!canPrint()) {
            callback.failed(new AgentErrorResult(String.format(
                    LocalizationUtil.getMessage(RestoServerErrors.PrintOperationIsNotSupportedByDevice),
                    getFriendlyModel())));
        } else {
            // The task goes to the agent of the register loaded by deviceId.
            putTask(cashRegister, new PrintTextTask(deviceId, text), callback);
        }
    }

    public void getCashDrawerStatus(Callback<? super CashDrawerResult> callback, CashRegister device) {
        putTask(device, new CheckCashDrawerTask(device.getId()), callback);
    }

    // All three font widths return -1 unless a subclass overrides them.
    @Override
    public int getFont0Width() {
        return -1;
    }

    @Override
    public int getFont1Width() {
        return -1;
    }

    @Override
    public int getFont2Width() {
        return -1;
    }

    public boolean zeroCashOnClose() {
        return false;
    }

    // The cash sum is copied from the register's current book cash, so a success result reports
    // that figure.
    protected CashRegisterResult createSuccessResult(CashRegister device) {
        final CashRegisterResult result = new CashRegisterResult();
        result.setCashSum(device.getBookCash());
        return result;
    }

    // Change is the only capability reported as supported here; barcode, logo and
    // zero-cash-on-close default to false.
    public boolean isChangeSupported() {
        return true;
    }

    public abstract int getDefaultPaperWidth();

    @Override
    public boolean canPrintBarCode() {
        return false;
    }

    @Override
    public boolean canPrintLogo() {
        return false;
    }
}
