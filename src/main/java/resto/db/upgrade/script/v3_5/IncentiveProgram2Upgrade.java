/*
 * Fills in missing creation, modification and availability dates on every IncentiveProgram XML
 * entity, clears availableTo, and sets a distribution type for one incentive type.
 * runUpgradeScript first reads the earliest INC accounting-transaction date of each program. It
 * then loads all programs and passes each one through fixDates and fillNewFields before saving it
 * with the XML DAO. A single current date is taken before the loop, so every program with no other
 * date source gets the same fallback value.
 */
package resto.db.upgrade.script.v3_5;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

/**
 * Upgrades incentive programs to the new schema by fulfill {@code created}, {@code modified},
 * {@code availableFrom} and {@code availableTo}.
 */
public class IncentiveProgram2Upgrade extends UpgradeScript {

	/**
	 * For each IncentiveProgram entity, this query returns its id and the date of its earliest
	 * transaction with dtype INC. Programs with no such transaction produce no row at all.
	 */
	public static final String FIRST_PROGRAM_PAYMENT_QUERY =
			"SELECT program.id,        MIN(trans.date)   " +
					"FROM accountingtransaction trans,        " +
					"(SELECT id FROM entity WHERE type = 'IncentiveProgram') program  " +
					"WHERE trans.dtype = 'INC'    " +
					"AND trans.program = program.id  " +
					"GROUP BY program.id";
	public static final String AVAILABLE_FROM = "availableFrom";
	public static final String AVAILABLE_TO = "availableTo";

	@Override
	public void runUpgradeScript() throws Exception {
		// This map must be built before the loop, because fixDates uses it as the second choice
		// when a program has no created value.
		Map<Guid, Date> programFirstPaymentMap = getProgramFirstPaymentMap();

		XMLEntityDao xmlDao = getXmlDao();
		List<XMLEntity> incentivePrograms = xmlDao.loadAll("IncentiveProgram");

		Date currDate = new Date();

		for (XMLEntity incentiveProgram : incentivePrograms) {
			fixDates(programFirstPaymentMap, currDate, incentiveProgram);
			fillNewFields(incentiveProgram);
			xmlDao.update(incentiveProgram);
		}
	}

	/**
	 * Заполняет новые поля для данной программы мотивации в xml.
	 *
	 * @param incentiveProgram программа мотивации
	 */
	private static void fillNewFields(XMLEntity incentiveProgram) {
		String incentiveType = incentiveProgram.getProperty("incentiveType").getStringValue();
		// Only programs of type COOKING_PLACE_TYPE_REVENUE get distributionType EVERYONE. All
		// other programs keep whatever properties they already have.
		if ("COOKING_PLACE_TYPE_REVENUE".equals(incentiveType)) {
			incentiveProgram.createProperty("distributionType").setStringValue("EVERYONE");
		}
	}

	/**
	 * Исправляет поля {@code created}, {@code modified}, {@code availableFrom} и {@code availableTo}
	 * для данной программы мотивации.
	 *
	 * @param programFirstPaymentMap
	 *         Map of all program first payments,
	 *         ключом является id {@code IncentiveProgram}, а значением ее первое начисление
	 * @param currDate
	 *         текущая дата
	 * @param incentiveProgram
	 *         программа мотивации
	 */
	private static void fixDates(Map<Guid, Date> programFirstPaymentMap, final Date currDate,
								 XMLEntity incentiveProgram) {
		XMLValue createdProperty = incentiveProgram.tryCreateProperty("created");
		XMLValue modifiedProperty = incentiveProgram.tryCreateProperty("modified");

		Guid programId = incentiveProgram.getId();
		final Date firstPaymentDate = programFirstPaymentMap.get(programId);

		// dateFrom takes the first value that is present, in this order: the existing created
		// text, then the first payment date, then the existing modified text, then currDate. For
		// example, a program with no created value and a first payment on some day gets that
		// payment date as its creation date, even when modified is set.
		final Date dateFrom;
		if (StringUtils.hasText(createdProperty.getText())) {
			dateFrom = createdProperty.getDateValue();
		} else if (firstPaymentDate != null) {
			// для данной программы нет даты создания, но есть хотя бы одно начисление
			// по ней, поэтому считаем датой ее создания дату первого такого начисления
			dateFrom = firstPaymentDate;
		} else if (StringUtils.hasText(modifiedProperty.getText())) {
			dateFrom = modifiedProperty.getDateValue();
		} else {
			dateFrom = currDate;
		}

		// 1. ensure created is not null
		if (!StringUtils.hasText(createdProperty.getText())) {
			createdProperty.setDateValue(dateFrom);
		}
		// 2. ensure modified is not null
		if (!StringUtils.hasText(modifiedProperty.getText())) {
			// в случае если программа была изменена, то дата изменения осталась нетронутой
			modifiedProperty.setDateValue(dateFrom);
		}
		// 3. ensure availableFrom is not null
		XMLValue availableFromProperty = incentiveProgram.tryCreateProperty(AVAILABLE_FROM);
		if (!StringUtils.hasText(availableFromProperty.getText())) {
			// availableFrom is only filled when it is empty. It gets dateFrom passed through
			// DateUtils.toStartOfTheDay, so a dateFrom carrying a time of day yields a value on
			// the same calendar day.
			availableFromProperty.setDateValue(DateUtils.toStartOfTheDay(dateFrom));
		}
		// 4. clear availableTo
		XMLValue availableToProperty = incentiveProgram.tryCreateProperty(AVAILABLE_TO);
		// availableTo is reset to null for every program, whatever value it held before.
		availableToProperty.setDateValue(null);
	}

	/**
	 * Returns map from incentive program guid to date of first payment for according program,
	 * if there is no colum "program" in table "accountingtransaction" then method will return empty map.
	 *
	 * @return Map of all program first payments,
	 * ключом является id {@code IncentiveProgram}, а значением ее первое начисление
	 * @throws SQLException
	 * 		if exception occurs in process of executing sql queries
	 */
	private Map<Guid, Date> getProgramFirstPaymentMap() throws SQLException {
		// Without the program column the query could not run. The empty map makes fixDates skip
		// the first-payment choice for every program.
		if (!DBUtil.columnExists(getConnection(), "accountingtransaction", "program")) {
			return Collections.emptyMap();
		}
		PreparedStatement preparedStatement = getConnection().prepareStatement(FIRST_PROGRAM_PAYMENT_QUERY);
		try {
			ResultSet rs = preparedStatement.executeQuery();

			Map<Guid, Date> programFirstPaymentMap = new HashMap<>();
			while (rs.next()) {
				String id = rs.getString(1);
				// Each SQL date is copied into a plain java.util.Date value used as a map value.
				Date date = new Date(rs.getDate(2).getTime());
				programFirstPaymentMap.put(Guid.parseUUID(id), date);
			}
			return programFirstPaymentMap;
		} finally {
			// Under JDBC, closing the statement also closes its current ResultSet, so rs needs no
			// separate close.
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		}
	}
}
