/*
 * Step of the upgrade that runs, after the server has loaded its entities, the final part of old
 * upgrade scripts, on the connection of the current database session (one is opened when none is).
 */
package resto.db.upgrade;

import resto.db.ResultProcessor;

public abstract class AfterLoadUpgradeScriptRunner extends UpgradeScriptRunner {

    protected AfterLoadUpgradeScriptRunner() {
        super("after load entities");
    }

    public abstract void runOld(OldUpgradeScript upgradeScript, UpgradeScriptContext context) throws Exception;

    @Override
    public void run(UpgradeScript upgradeScript, UpgradeScriptContext context) throws Exception {
        if (upgradeScript instanceof OldUpgradeScript) {
            runOld((OldUpgradeScript) upgradeScript, context);
        }
    }

    @Override
    public void runWithContextCreation(ResultProcessor<UpgradeScriptContext> processor) throws Exception {
        BeforeLoadUpgradeScriptRunner.runInSession(processor);
    }
}
