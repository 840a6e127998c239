/*
 * Lists the error codes that FilterCriteria.validateDateValues can return for a date filter; each
 * constant passes a description string to its constructor.
 */
package resto.back.reports.olap.engine;

import resto.localization.enums.LocalizableDescription;

public enum OlapFilterError implements LocalizableDescription{
	DATE_TYPE_CONTAINS_TIME("В периоде типа DATE указано время"),
	BOTH_BORDERS_ARE_NULL("Отсутствует граница учетного периода"),
	BOTH_BORDERS_ARE_EQUAL("Указан интервал нулевой длины"),
	LEFT_BORDER_GREATER_THAN_RIGHT("Начало интервала больше чем окончание");

	OlapFilterError(String description) {
	}
}
