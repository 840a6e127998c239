/*
 * Runs the ordinary database upgrade in two phases, and both do nothing unless isUpgradeNeeded
 * holds. After schema init, the entity manager and revision manager are initialized, and then the
 * old scripts' beforeLoadEntites run inside one transaction. After server init, each script's
 * afterLoadEntites runs and the script is recorded with insertScriptInfo. The list of scripts not
 * executed is then cleared.
 */
package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.deleted.DeletedEntitiesInfoDao;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.lock.DbLockManager;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;

/**
 * Контекст для апдейта обычного
 */
public class DbUpgradeManager extends UpgradeManager {

	public DbUpgradeManager(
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
		DbEntityManager em = RestoServiceLocator.get(DbEntityManager.class);
		// Both managers are initialized before runTransacted opens the transaction for the first
		// step.
		em.initialize();
		RestoServiceLocator.get(RevisionManager.class).initialize();
		em.runTransacted(this::upgradeDbIfNeedFirstStep);
	}

	//Первый шаг апдейта: вызывает beforeLoadEntites у старых скриптов.
	protected void upgradeDbIfNeedFirstStep() {
		if (isUpgradeNeeded()) {
			//noinspection Convert2Lambda
			upgradeData(new BeforeLoadUpgradeScriptRunner() {

				@Override
				public void runOld(OldUpgradeScript oldUpgradeScript, UpgradeScriptContext context) throws Exception {
					oldUpgradeScript.beforeLoadEntites();
				}
			});
		}
	}

	@Override
	public void runUpgradeScriptsAfterServerInitialization() {
		if (isUpgradeNeeded()) {
			upgradeData(new AfterLoadUpgradeScriptRunner() {
				@Override
				public void runOld(OldUpgradeScript upgradeScript, UpgradeScriptContext context) throws Exception {
					upgradeScript.afterLoadEntites();
					// A script is recorded only after its after-load step returns. A script that
					// throws in afterLoadEntites is not recorded.
					insertScriptInfo(HibernateSession.getJDBCConnection(), upgradeScript);
				}
			});

			clearNotExecutedScripts();
		}
	}
}
