/*
 * Runs the AE-phase upgrade scripts in two phases through UpgradeManager, and both phases do
 * nothing unless isUpgradeNeeded holds. After schema init, each old script's beforeLoadEntites
 * runs, and the script is then recorded with insertScriptInfo on the session's JDBC connection.
 * After server init, cost-correction settings are created first. Each script's afterLoadEntites
 * then runs inside a store-session update, and the list of scripts not executed is cleared.
 */
package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

import resto.back.store.recompute.StoreSessionAccessor;
import resto.back.store.recompute.service.slidingavg.CostCorrectionHelper;
import resto.core.RestoServiceLocator;
import resto.db.deleted.DeletedEntitiesInfoDao;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.lock.DbLockManager;
import resto.db.revisions.RevisionDao;

/**
 * Контекст для апдейта между разными AE фазами.
 */
public class AEMUpgradeManager extends UpgradeManager {

	public AEMUpgradeManager(
			UpgradeScriptsConfiguration upgradeScriptsConfiguration,
			HibernateConfiguration hibernateConfiguration,
			RevisionDao revisionDao,
			DeletedEntitiesInfoDao deletedEntitiesInfoDao,
			@NotNull DbLockManager dbLockManager
	) {
		super(
				upgradeScriptsConfiguration,
				hibernateConfiguration,
				revisionDao,
				deletedEntitiesInfoDao,
				dbLockManager
		);
	}

	@Override
	protected void runUpgradeScriptsAfterSchemaInit() {
		if (isUpgradeNeeded()) {
			upgradeData(new BeforeLoadUpgradeScriptRunner() {
				@Override
				public void runOld(OldUpgradeScript upgradeScript, UpgradeScriptContext context) throws Exception {
					upgradeScript.beforeLoadEntites();
					// Here a script is recorded in the first phase, and the after-load runner
					// below does not record it again.
					insertScriptInfo(HibernateSession.getJDBCConnection(), upgradeScript);
				}
			});
		}
	}

	@Override
	public void runUpgradeScriptsAfterServerInitialization() {
		if (isUpgradeNeeded()) {
			// This runs once, before any after-load script.
			CostCorrectionHelper.createCostCorrectionSettings();

			upgradeData(new AfterLoadUpgradeScriptRunner() {
				@Override
				public void runOld(OldUpgradeScript upgradeScript, UpgradeScriptContext context) throws Exception {
					//TODO: в общем случае надо использовать StoreSession или вызывать ensureRunning, чтобы не получить открытую транзакцию.
					StoreSessionAccessor storeSessionAccessor = RestoServiceLocator.get(StoreSessionAccessor.class);
					try {
						// If the script throws, endUpdate is skipped, but close in the finally
						// block still releases the store session.
						storeSessionAccessor.beginUpdate();
						upgradeScript.afterLoadEntites();
						storeSessionAccessor.endUpdate();
					} finally {
						storeSessionAccessor.close();
					}
				}
			});

			// This happens only after every after-load script has run without throwing.
			clearNotExecutedScripts();
		}
	}
}
