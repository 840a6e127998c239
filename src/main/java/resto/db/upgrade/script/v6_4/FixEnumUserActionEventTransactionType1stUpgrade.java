/*
 * Converts numeric values in UserActionEvent.type for PIOE events into TransactionType names. Rows
 * are recognised as numeric when their type text is shorter than 3 characters. The steps run in a
 * fixed order: keep the original number in typeOrdinal, work out per day the number used for PAYIN
 * events in typePayIn, widen type to char(20), copy the type of the linked AccountingTransaction
 * where one exists, and finally map the remaining numbers by event type and typePayIn.
 */
package resto.db.upgrade.script.v6_4;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * <p>Исправление значений в таблице UserActionEvent в колонке type для событий PIOE:
 * числовые значения заменяются на имена типов enum TransactionType.</p>
 *
 */
public class FixEnumUserActionEventTransactionType1stUpgrade extends UpgradeScript {

	@Override
	@NotNull
	public String getId() {
		return "FixEnumUserActionEventTransactionType1stUpgrade2";
	}

	/**
	 * Each step depends on the one before: typePayIn must be filled while type still holds the
	 * numbers, type must be widened before names are written into it, and the last step only
	 * touches rows still shorter than 3 characters after the transaction copy. In the first step
	 * the typeOrdinal IS NULL condition keeps an already saved original from being overwritten
	 * when the script runs again.
	 */
	@Override
	public void runUpgradeScript() throws Exception {

		if (!DBUtil.tableExists(getConnection(), "UserActionEvent"))

			// отсутствует таблица, в которой производится модификация полей --- просто выходим
			return;

		if (!DBUtil.columnExists(getConnection(), "UserActionEvent", "type"))

			// отсутствует колонка type --- просто выходим
			return;

		// The name of the database's character-length function is spliced into the SQL. In the
		// typePayIn step a day gets a value only when all its PAYIN events share one number (MIN
		// equals MAX); otherwise typePayIn stays null and the final step skips that day's rows.
		// Example for the final mapping: with typePayIn 3, a PAYOUT row holding '5' becomes PAYCOL
		// and one holding '4' becomes PAYOUT, while PAYIN and PAYCOL events simply get their own
		// eventType as the name.
		String length = DBUtil.getCharLengthFunctionName(getConnection());

		// создаём новое поле для временного хранения оригинального значения данных в колонке "type"
		DBUtil.createOrAlterColumn(getConnection(), "UserActionEvent", "typeOrdinal", "int", true);

		// сохраняем исходное числовое значение type (значения короче 3 символов)
		executeUpdate("UPDATE UserActionEvent                                  \n" +
					  "   SET typeOrdinal = CAST(type AS int)                  \n" +
					  " WHERE dtype = 'PIOE'                                   \n" +
					  "   AND " + length + "(CAST(type AS char(20))) < 3       \n" +
					  "   AND typeOrdinal IS NULL                              \n" +
					  ";                                                       \n");

		// создаём новое поле для числового значения типа внесения (PAYIN) за день;
		// null --- если за день его нельзя определить однозначно
		DBUtil.createOrAlterColumn(getConnection(), "UserActionEvent", "typePayIn", "int", true);

		// обновить значение данных в поле на основе информации о типах внесения кассы
		executeUpdate("UPDATE UserActionEvent                                  \n" +
					  "   SET typePayIn = temp.typePayIn                       \n" +
					  "  FROM (                                                \n" +
					  "     SELECT CAST(date AS date) dateAsDate               \n" +
					  "          , CAST(MIN(type) AS int) typePayIn            \n" +
					  "       FROM UserActionEvent                             \n" +
					  "      WHERE dtype = 'PIOE'                              \n" +
					  "        AND eventType = 'PAYIN'                         \n" +
					  "        AND " + length + "(CAST(type AS char(20))) < 3  \n" +
					  "   GROUP BY CAST(date AS date)                          \n" +
					  "     HAVING MIN(type) = MAX(type)                       \n" +
					  ") temp                                                  \n" +
					  " WHERE dtype = 'PIOE'                                   \n" +
					  "   AND " + length + "(CAST(type AS char(20))) < 3       \n" +
					  "   AND CAST(date AS date) = temp.dateAsDate             \n" +
					  ";                                                       \n");

		// изменить размер поля
		DBUtil.alterColumnIfExists(getConnection(), "UserActionEvent", "type", "char(20)", false);

		// обновить значение данных в поле на основе связанной проводки
		executeUpdate("UPDATE UserActionEvent                                                  \n" +
					  "   SET type = temp.atType                                               \n" +
					  "  FROM (SELECT uae.id uaeId                                             \n" +
					  "             , at.type atType                                           \n" +
					  "          FROM UserActionEvent uae                                      \n" +
					  "          JOIN AccountingTransaction at ON (uae.id = at.causeEvent_id)  \n" +
					  "         WHERE uae.dtype = 'PIOE'                                       \n" +
					  "           AND uae.type <> at.type                                      \n" +
					  "       ) temp                                                           \n" +
					  " WHERE dtype = 'PIOE'                                                   \n" +
					  "   AND id = temp.uaeId                                                  \n" +
					  "   AND type <> temp.atType                                              \n" +
					  "   AND " + length + "(CAST(type AS char(20))) < 3                       \n" +
					  ";                                                                       \n");

		// заменить оставшиеся числовые значения на имена типов
		executeUpdate("UPDATE UserActionEvent                                             \n" +
					  "   SET type = CASE WHEN eventType = 'PAYIN'  THEN 'PAYIN'          \n" +
					  "                   WHEN eventType = 'PAYCOL' THEN 'PAYCOL'         \n" +
					  "                   WHEN eventType = 'PAYOUT'                       \n" +
					  "                    AND type = CAST((typePayIn + 2) AS char(20))   \n" +
					  "                                             THEN 'PAYCOL'         \n" +
					  "                   WHEN eventType = 'PAYOUT'                       \n" +
					  "                    AND type = CAST((typePayIn + 1) AS char(20))   \n" +
					  "                                             THEN 'PAYOUT'         \n" +
					  "                   ELSE type                                       \n" +
					  "              END                                                  \n" +
					  " WHERE dtype = 'PIOE'                                              \n" +
					  "   AND " + length + "(type) < 3                                    \n" +
					  "   AND typePayIn IS NOT NULL                                       \n" +
					  ";                                                                  \n");
	}
}
