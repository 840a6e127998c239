/*
 * Step of the upgrade that runs, after the schema is up to date and before the entities are loaded,
 * the preparatory part of old upgrade scripts, on the connection of the current database session
 * (one is opened when none is).
 */
package resto.db.upgrade;

import resto.db.ResultProcessor;
import resto.db.hibernate.HibernateSession;

public abstract class BeforeLoadUpgradeScriptRunner extends UpgradeScriptRunner {

    protected BeforeLoadUpgradeScriptRunner() {
        super("before load entities");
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
        runInSession(processor);
    }

    static void runInSession(ResultProcessor<UpgradeScriptContext> processor) {
        if (HibernateSession.isOpened()) {
            processor.process(createContext(HibernateSession.getJDBCConnection()));
        } else {
            HibernateSession.exec(() -> processor.process(createContext(HibernateSession.getJDBCConnection())));
        }
    }
}
