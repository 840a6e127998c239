/*
 * Ensures the singleton Corporation entity has a defaultDeviationAction: when the property is
 * missing or null it is created with the string NOT_NOTIFY and the entity is saved, while an
 * existing value is left untouched. On a replicating RMS, Corporation is also registered for
 * forced replication before the change.
 */
package resto.db.upgrade.script.v6_3;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

/**
 * <p>Обновление для заполнения значения свойства "Действие при отклонении от справочной по умолчанию" в корпорациях.</p>
 */
public class AddCorporationDefaultDeviationActionUpgrade extends UpgradeScript {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	@Override
	public void runUpgradeScript() throws Exception {
		if (isReplicatingRMS()) {
			addForcedReplicationClass("Corporation");
		}
		XMLEntity corporation = getXmlDao().tryLoadSingleton("Corporation");
		if (corporation == null) {
			LOG.info("No Corporation entity found, nothing to do");
			return;
		}
		XMLValue defaultDeviationAction = corporation.tryGetProperty("defaultDeviationAction");
		// Both an absent property and one holding null count as unset, so running the script again
		// after it has stored a value changes nothing.
		if (defaultDeviationAction == null || defaultDeviationAction.isNull()) {
			corporation.tryCreateProperty("defaultDeviationAction")
					.setStringValue("NOT_NOTIFY");
			getXmlDao().update(corporation);
		}
	}

	@Override
	@NotNull
	public String getId() {
		return "AddCorporationDefaultDeviationActionUpgrade1";
	}
}
