/*
 * Switches payment accounting transactions of posted incoming services and invoices paid through
 * an employee from the manual types ISVP and IIPAY to ISVPA and IIPAYA. It also adds the matching
 * automatic values to OLAP report TransactionType value filters. runUpgradeScript first scans and
 * saves report settings, then reads the money-given-on-account account from CafeSetup. For each
 * document table whose columns exist, it hands a BatchProcessor to QuerySplitterByMonths, which
 * calls processBatch once per date period.
 */
package resto.db.upgrade.script.v8_2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

/**
 * Устанавливает у проводок по оплатам входящих накладных и услуг через сотрудника автоматический тип проводки
 * по соответствиям <ul> <li>ISVP -> ISVPA</li> <li>IIPAY -> IIPAYA</li> </ul>
 * и добавляет новые автоматические типы в фильтры по типу проводки в настройках OLAP-отчётов.
 */
@AcceleratedUpgrade(
	table = "AccountingTransaction",
	dateColumn = "date",
	columnsUpdater = false,
	indexes = {
		@TableIndex(columnNames = {"id"}),
		@TableIndex(columnNames = {"documentId"}, filteringCondition = "documentId IS NOT NULL",
			filteringIsOptional = true)
	}
)
public class SetAutoPaymentTransactionTypeForIncomingDocumentsUpgrade extends UpgradeScript {

	@Override
	public void runUpgradeScript() throws Exception {
		// В настройках OLAP-отчётов для фильтра по типу проводки
		// (FilterIncludeValuesCriteria/FilterExcludeValuesCriteria) добавим новые значения
		// INCOMING_SERVICE_PAYMENT_AUTO и INVOICE_PAYMENT_AUTO.
		List<XMLEntity> changedOlapReportSettings = new ArrayList<>();
		// Becomes false as soon as any filter already holds an automatic value. That stops the
		// scan and discards every collected change, so a rerun never adds duplicates.
		boolean needUpdateOlapReportSettings = true;
		for (XMLEntity olapReportSetting : getXmlDao().iterateAll("OlapReportSetting")) {
			// Если не нужно модифицировать никакие настройки отчётов — больше нет смысла проверять
			// другие настройки, так что можем выйти досрочно.
			if (!needUpdateOlapReportSettings) {
				break;
			}
			// Checking with tryGetProperty before getProperty keeps settings without a filters
			// property from being read.
			if (null == olapReportSetting.tryGetProperty("filters")) {
				// В настройке отчёта нет фильтров — переходим к следующей настройке.
				continue;
			}

			boolean changed = false;

			Map<XMLValue, XMLValue> filters = olapReportSetting.getProperty("filters").getMapValue();
			for (Map.Entry<XMLValue, XMLValue> filter : filters.entrySet()) {
				// Если это не фильтр по TransactionType — переходим к следующему фильтру.
				if (!"TransactionType".equals(filter.getKey().getStringValue())) {
					continue;
				}

				// Если это не фильтр по значениям, а с другой логикой — переходим к следующему фильтру.
				if (!("FilterExcludeValuesCriteria"
					.equals(filter.getValue().getConcreteClassName())
					|| "FilterIncludeValuesCriteria"
					.equals(filter.getValue().getConcreteClassName()))) {
					continue;
				}

				// Список значений может быть не указан — в этом случае он считается пустым.
				final List<XMLValue> types = null != filter.getValue().tryGetProperty("values")
					? new ArrayList<>(filter.getValue().getProperty("values").getCollectionValue())
					: Collections.emptyList();

				// Если новые типы проводок уже присутствуют в списке значений фильтра — настройки отчётов
				// уже обновлены, обновлять их не нужно.
				if (types.stream().anyMatch(type ->
					"INCOMING_SERVICE_PAYMENT_AUTO".equals(type.getStringValue()) ||
						"INVOICE_PAYMENT_AUTO".equals(type.getStringValue()))) {
					// This break only leaves the filter loop; the outer loop stops on its next
					// iteration.
					needUpdateOlapReportSettings = false;

					// Больше не будем заниматься обновлением настроек отчётов. Можно выйти досрочно.
					break;
				}

				// For example, a value list of [INVOICE_PAYMENT, CASH] gets INVOICE_PAYMENT_AUTO
				// appended and marks the setting as changed. The two checks are independent, so
				// one list can receive both new values.
				if (types.stream().anyMatch(type -> "INCOMING_SERVICE_PAYMENT".equals(type.getStringValue()))) {
					XMLValue newItem = XMLValue.fromInnerXml("INCOMING_SERVICE_PAYMENT_AUTO", "i");
					newItem.setConcreteClassName("TransactionType");
					types.add(newItem);

					changed = true;
				}
				if (types.stream().anyMatch(type -> "INVOICE_PAYMENT".equals(type.getStringValue()))) {
					XMLValue newItem = XMLValue.fromInnerXml("INVOICE_PAYMENT_AUTO", "i");
					newItem.setConcreteClassName("TransactionType");
					types.add(newItem);

					changed = true;
				}

				// Сохраняем список значений, только если он не пуст.
				if (!types.isEmpty()) {
					filter.getValue().getProperty("values").setCollectionValue(types);
				}
			}

			if (changed) {
				changedOlapReportSettings.add(olapReportSetting);
			}
		}

		// Обновим настройки в БД и добавим их в список на принудительную репликацию.
		if (needUpdateOlapReportSettings) {
			// Only settings where at least one filter gained a value are written.
			changedOlapReportSettings.forEach(getXmlDao()::update);
			if (isReplicatingRMS()) {
				addForcedReplicationClass("OlapReportSetting");
			}
		}

		// A missing CafeSetup chartOfAccounts or moneyGivenOnAccount leaves accountId null at any
		// step of the chain.
		final XMLValue chartOfAccounts =
			getXmlDao().loadSingleton("CafeSetup").tryGetProperty("chartOfAccounts");
		final XMLValue moneyGivenOnAccount = chartOfAccounts == null ? null :
			chartOfAccounts.tryGetProperty("moneyGivenOnAccount");
		final Guid accountId = moneyGivenOnAccount == null ? null : moneyGivenOnAccount.getGuidValue();
		// Без счёта денег, выданных под отчёт, не можем найти проводки авто-оплаты.
		if (accountId == null) {
			return;
		}

		// Проверяем наличие таблицы и всех необходимых столбцов.
		if (!DBUtil.columnsExist(
				getConnection(),
				"AccountingTransaction",
				"type", "documentId", "from_counteragent", "from_account")) {
			return;
		}


		if (DBUtil.columnsExist(getConnection(), "IncomingService",
				"employeePassToAccount", "dateIncoming", "status")) {
			// The document type is fixed per call; services map ISVP to ISVPA.
			new QuerySplitterByMonths("IncomingService", "dateIncoming", "AccountingTransaction", this)
				.splitAndProcess(
					getConnection(),
					new BatchProcessor(
						"IncomingService",
						"ISVP",
						"ISVPA",
						accountId
					)
				);
		}

		if (DBUtil.columnsExist(getConnection(), "IncomingInvoice",
				"employeePassToAccount", "dateIncoming", "status")) {
			new QuerySplitterByMonths("IncomingInvoice", "dateIncoming", "AccountingTransaction", this)
				.splitAndProcess(
					getConnection(),
					new BatchProcessor(
						"IncomingInvoice",
						"IIPAY",
						"IIPAYA",
						accountId
					)
				);
		}
	}

	/**
	 * Обработчик, реализующий обновление {@code AccountingTransaction.type} за период и со счёта для
	 * заданной таблицы документов.
	 */
	private class BatchProcessor implements PeriodBatchProcessor {

		/**
		 * The table name is placed into the SQL text with String.format, so only the constants
		 * passed by runUpgradeScript reach it.
		 */
		private final String tableName;
		private final String manualType;
		private final String autoType;
		private final Guid accountId;

		public BatchProcessor(
				String tableName,
				String manualType,
				String autoType,
				Guid accountId) {
			this.tableName = tableName;
			this.manualType = manualType;
			this.autoType = autoType;
			this.accountId = accountId;
		}

		@Override
		public void processBatch(
				@NotNull LocalDate dateFromInclusive,
				@NotNull LocalDate dateToExclusive) {
			// A transaction is retyped only if all of these hold: its document has status 1 and a
			// dateIncoming inside the half-open period; its current type is the manual one; it is
			// posted from accountId; and its from_counteragent equals the document's
			// employeePassToAccount. Rows already switched no longer match at.type, so rerunning a
			// period changes nothing.
			final String query = String.format(
				"UPDATE AccountingTransaction                                         \n" +
					"   SET type = ?                                                      \n" +
					"  FROM (SELECT at.id                                                 \n" +
					"          FROM %s doc                                                \n" +
					"          JOIN AccountingTransaction at ON (doc.id = at.documentId)  \n" +
					"         WHERE ? <= doc.dateIncoming AND doc.dateIncoming < ?        \n" +
					"           AND at.type = ?                                           \n" +
					"           AND doc.status = 1                                        \n" +
					"           AND doc.employeePassToAccount IS NOT NULL                 \n" +
					"           AND at.from_counteragent IS NOT NULL                      \n" +
					"           AND at.from_counteragent = doc.employeePassToAccount      \n" +
					"           AND at.from_account = ?) TransactionIds                   \n" +
					" WHERE AccountingTransaction.id = TransactionIds.id                  \n" +
					";                                                                    \n",
				tableName);
			// Arguments must follow placeholder order: new type, period start, period end, old
			// type, account.
			new QueryBuilder(
				query,
				autoType,
				dateFromInclusive,
				dateToExclusive,
				manualType,
				accountId).execute(getConnection());
		}

	}

}
