/*
 * Remote service "surveyItems" with two static operations: one saves a survey item received by
 * value, and one sets a survey item's deleted flag. Each operation looks up its collaborator from
 * RestoServiceLocator at call time.
 */
package resto.front.survey;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.RemoteService;

/** Внутренний сервис-прокладка, проксирующий вызов модификации вопросников опроса. */
@RemoteService(name = "surveyItems")
public class SurveyItemsService {

	/**
	 * Callers must send the item under the argument name "city".
	 */
	@Op
	public static void saveSurveyItem(@Arg("city") @NotNull ByValue<SurveyItem> surveyItem) throws DisplayableException {

		EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

		// The unwrapped SurveyItem from ByValue is passed to mergeSaveOrUpdate.
		entityManager.mergeSaveOrUpdate(surveyItem.value());
	}

	/**
	 * The id must be sent as "cityId" and the flag as "deleted".
	 */
	@Op
	public static void setSurveyItemDeleted(@Arg("cityId") @NotNull Guid surveyItemId, @Arg("deleted") boolean deleted) {

		SurveyItemsDao dao = RestoServiceLocator.get(SurveyItemsDao.class);

		// The item is found through SurveyItemsDao.getSurveyItemById, which uses
		// entityManager.getStrict.
		SurveyItem surveyItem = dao.getSurveyItemById(surveyItemId);

		surveyItem.setDeleted(deleted);
	}
}
