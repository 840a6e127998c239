/*
 * Reads SurveyItem entities through the entity manager, either all those above a given revision or
 * one by its Guid.
 */
package resto.front.survey;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.Guid;

/** DAO вопросников опроса */
public class SurveyItemsDao {

	private final EntityManager entityManager;

	public SurveyItemsDao(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/** Возвращает список вопросников опроса с ревизией больше заданной. */
	public @NotNull Collection<SurveyItem> getAllSurveyItems(int revision) {

		// Scans every SurveyItem and keeps those whose revision is strictly greater, so passing 5
		// returns revisions 6 and up but not 5. The result keeps the order of getAll.
		List<SurveyItem> result = Lists.newArrayList();
        for (SurveyItem surveyItem : entityManager.getAll(SurveyItem.class)) {
			if (surveyItem.getRevision() > revision) {
				result.add(surveyItem);
			}
		}
		return result;
	}

	/** Возвращает вопросник по guid-у */
	public @NotNull SurveyItem getSurveyItemById(@NotNull Guid id) {
		return entityManager.getStrict(SurveyItem.class, id);
	}

}
