/*
 * Exposes a remote operation under the service name "crmInit" that seeds CRM data from a map of
 * track strings to card Guids, building a CrmDataImporter from locator-supplied DAOs and handing
 * it the whole import.
 */
package resto.crm.counteragents.services;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.crm.counteragents.dao.CrmCardsDao;
import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.crm.counteragents.dao.CrmPersonDao;
import resto.crm.counteragents.dataimport.CrmDataImporter;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.RemoteService;

/**
 * Используется только под Crm. 
 */
@RemoteService(name = "crmInit")
public class CrmInitializationService
{
	@IgnoreUsageCheck("Reserved for CRM")
	@Op
	public static void initializeCrmData(@Arg("iikoCardIdsByTrack") @NotNull Map<String, Guid> iikoCardIdsByTrack)
	{
		// A new importer is built on every call, so this class keeps no state between invocations.
		CrmDataImporter importer = new CrmDataImporter(iikoCardIdsByTrack, RestoServiceLocator.get(EntityManager.class),
							RestoServiceLocator.get(CrmMappingsDao.class), RestoServiceLocator.get(CrmCardsDao.class),
							RestoServiceLocator.get(CrmPersonDao.class));
		// The caller's map goes through unchanged; all import work and any failure come from the
		// importer.
		importer.initializeCrmData();
	}

}
