/*
 * Migrates session writeoff documents into separate sales and writeoff documents, with their
 * items, sums and accounting transactions, then drops the old tables. beforeLoadEntites runs the
 * whole SQL pipeline only while SessionWriteoffDocument still exists. The steps run in a fixed
 * order: it back-fills closed operational days, links close-session events and transactions to
 * those days, splits each old document by its accountTo, copies items, derives item sums from sale
 * events, writes revenue and discount transactions and drops the old tables. The new rows keep the
 * old document and item ids, so every later step and existing transaction still match by id.
 * afterLoadEntites then stores the revenue incoming account created earlier into the cafe setup.
 */
package resto.db.upgrade.script.v1_2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;

import org.dom4j.Document;
import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.ChartOfAccounts;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.CafeSetup;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.XmlUtil;
import resto.utils.reflect.ReflectionUtil;

/**
 * Миграция: создание документов продажи и документов списания
 * из документов списания смен (SessionWriteoffDocument).
 * <p>
 * Для смен без операционного дня создаются операционные дни,
 * по документам продажи формируются проводки выручки и скидок,
 * после чего старые таблицы удаляются.
 */
public class SalesDocumentCreationUpgrade extends OldUpgradeScript {

    /**
     * The ten parameters are bound by createNewOperationalDay in this order: id, revision, planned
     * end date, day, month and year of the open date, endDate, number, openDate, status.
     */
    private static final String INSERT_OPERATIONAL_DAYS_QUERY = "insert into OperationalDay (id, revision, date, dateInfo_day, dateInfo_month, dateInfo_year, endDate, number, openDate, status) values(?,?,?,?,?,?,?,?,?,?)";
    /**
     * For each close-session event ('CSE') missing either link, each column is filled from the
     * other; if both are null, it takes the first OperationalDay the server returns whose openDate
     * is on the same calendar day as the event's openDate.
     */
    private static final String UPDATE_CLOSE_SESSION_EVENTS_QUERY =
        "update UserActionEvent\n" +
            " set\n" +
            "  operationalDay_id = isnull(operationalDay_id,\n" +
            "   isnull(session_operationalDayId,\n" +
            "     (\n" +
            "       select top 1 id\n" +
            "        from OperationalDay od\n" +
            "        where DAY(od.openDate) = DAY(UserActionEvent.openDate)\n" +
            "           and MONTH(od.openDate) = MONTH(UserActionEvent.openDate)\n" +
            "           and YEAR(od.openDate) = YEAR(UserActionEvent.openDate)\n" +
            "    )\n" +
            "   ))\n" +
            "  ,\n" +
            "  session_operationalDayId = isnull(session_operationalDayId,\n" +
            "   isnull(operationalDay_id,\n" +
            "    (\n" +
            "     select top 1 id\n" +
            "      from OperationalDay od\n" +
            "      where DAY(od.openDate) = DAY(UserActionEvent.openDate)\n" +
            "           and MONTH(od.openDate) = MONTH(UserActionEvent.openDate)\n" +
            "           and YEAR(od.openDate) = YEAR(UserActionEvent.openDate)\n" +
            "    )\n" +
            "   ))\n" +
            " where UserActionEvent.dtype = 'CSE' and (operationalDay_id is null or session_operationalDayId is null)";


    /**
     * Runs only after UPDATE_CLOSE_SESSION_EVENTS_QUERY, so the event's session_operationalDayId
     * is already filled when it is copied to every transaction of the same session.
     */
    private static final String UPDATE_ACCOUNTING_TRANSACTION_OP_DAY_ID_QUERY =
        "update AccountingTransaction\n" +
            " set session_operationalDayId = uae.session_operationalDayId\n" +
            "from UserActionEvent uae\n" +
            " where uae.dtype = 'CSE'\n" +
            " and uae.session_id = AccountingTransaction.session_id";

    /**
     * Handles SWROFF transactions whose documentId holds the session id instead of a
     * SessionWriteoffDocument id, replacing it with the writeoff document id of the
     * ProductWriteoffEvent matched through writeoff_id.
     */
    private static final String FIX_DOCUMENT_ID_IN_TRANSACTIONS_QUERY =
        "update AccountingTransaction\n" +
            " set documentId = ev.writeoffdocumentid\n" +
            "from\n" +
            " ProductWriteoffEvent ev\n" +
            " where not exists (select 1 from SessionWriteoffDocument wd where wd.id = AccountingTransaction.documentId)\n" +
            " and ev.session_id = AccountingTransaction.documentId\n" +
            " and ev.id = AccountingTransaction.writeoff_id\n" +
            " and AccountingTransaction.type = 'SWROFF'";
    /**
     * Links each transaction to the item of its document whose product equals to_product. Item ids
     * are copied unchanged into the new item tables, so these links stay valid after the old
     * tables are dropped.
     */
    private static final String UPDATE_TRANSACTION_DOCUMENT_ITEM_ID_QUERY =
        "update AccountingTransaction\n" +
            " set documentItemId = i.id\n" +
            "from\n" +
            " SessionWriteoffDocument swd\n" +
            "  inner join\n" +
            " SessionWriteoffDocumentItem i\n" +
            "   on i.writeoffDocument_id = swd.id\n" +
            " where \n" +
            " AccountingTransaction.documentid = swd.id\n" +
            " and i.product = AccountingTransaction.to_product";
    /**
     * Creates one SalesDocument per old document whose accountTo equals the fifth parameter,
     * reusing its id. Parameters one to four are the four accounts. operationalDayId comes from
     * the session's close event, so the event links must be set first.
     */
    private static final String GENERATE_SALES_DOCUMENTS_QUERY =
            "insert into SalesDocument\n" +
                    "  (id, revision, dateCreated, dateIncoming, dateModified, documentNumber, status,\n"  +
                    "  userCreated, userModified, accountTo, discountsAccount, revenueAccount, revenueDebitAccount,\n" +
                    "  supplier, paid, editable, operationalDayId, defaultStore)\n"                                   +
                    " (select\n"                                                                                        +
                    "  swd.id,\n"                                                                                       +
                    "  (select max(revision) from DBVersion) revision,\n"                                               +
                    "  swd.dateCreated,\n"                                                                              +
                    "  swd.dateIncoming,\n"                                                                             +
                    "  swd.dateModified,\n"                                                                             +
                    "  swd.documentNumber,\n"                                                                           +
                    "  swd.status,\n"                                                                                   +
                    "  swd.userCreated,\n"                                                                              +
                    "  swd.userModified,\n"                                                                             +
                    "  ? accountTo,\n"                                                                                  +
                    "  ? discountsAccount,\n"                                                                      +
                    "  ? revenueAccount,\n"                                                                        +
                    "  ? revenueDebitAccount,\n"                                                                        +
                    "  null supplier,\n"                                                                                +
                    "  null paid,\n"                                                                              +
                    "  1 editable,\n"                                                                                   +
                    "  (select top 1 operationalDay_id from UserActionEvent uae\n"                                      +
                    "   where swd.session_id = uae.session_id\n"                                                        +
                    "   and uae.dtype = 'CSE') operationalDayId,\n"                                                     +
                    "  swd.store defaultStore\n"                                                                        +
                    "  from\n"                                                                                          +
                    "  SessionWriteoffDocument swd\n"                                                                   +
                    "   where swd.accountTo = ?)";

    /**
     * Clears editable on sales documents whose operational day status differs from the bound
     * value; generateSalesDocuments binds 4.
     */
    private static final String UPDATE_SALES_DOCUMENTS_QUERY =
        "update SalesDocument \n" +
            " set editable = 0\n" +
            " where exists\n" +
            "  (select 1 from OperationalDay od\n" +
            "   where od.status <> ?--Status is not closed\n" +
            "   and od.id = SalesDocument.operationalDayId\n" +
            "  )";

    /**
     * Sets operationaldayclosed on item sale events whose session day has the bound status (4 in
     * generateSalesDocuments).
     */
    private static final String UPDATE_ITEM_SALE_EVENTS_QUERY = "update itemSaleEvent set operationaldayclosed = 1\n" +
            "where exists (select 1 from operationalday d where d.status = ?--status is closed\n" +
            "and itemSaleEvent.session_operationaldayid = d.id)";

    /**
     * The counterpart of GENERATE_SALES_DOCUMENTS_QUERY: documents whose accountTo differs from
     * the parameter become WriteoffDocument rows with the same id and operational day lookup.
     */
    private static final String GENERATE_WRITEOFF_DOCUMENTS_QUERY =
        "insert into WriteoffDocument\n" +
            "  (id, revision, dateCreated, dateIncoming, dateModified, documentNumber, status,\n" +
            "  userCreated, userModified, accountTo, operationalDayId, store, sessionclosed)\n" +
            " (select\n" +
            "  swd.id,\n" +
            "  (select max(revision) from DBVersion) revision,\n" +
            "  swd.datecreated,\n" +
            "  swd.dateincoming,\n" +
            "  swd.datemodified,\n" +
            "  swd.documentnumber,\n" +
            "  swd.status,\n" +
            "  swd.usercreated,\n" +
            "  swd.usermodified,\n" +
            "  swd.accountto,\n" +
            "  (select top 1 operationalDay_id from UserActionEvent uae\n" +
            "   where swd.session_id = uae.session_id\n" +
            "   and uae.dtype = 'CSE') operationalDayId,\n" +
            "  swd.store,\n" +
            "  swd.sessionclosed\n" +
            "  from\n" +
            "  SessionWriteoffDocument swd\n" +
            "   where swd.accountTo <> ?)";
    /**
     * Inner-joins SalesDocument, so it only copies items of documents that became sales documents
     * and must run after generateSalesDocuments. priceUnit takes amountUnit, and store takes the
     * document's defaultStore.
     */
    private static final String GENERATE_SALES_DOCUMENT_ITEMS_QUERY =
        "insert into SalesDocumentItem\n" +
            " (id, amount, amountUnit, priceUnit, num, product, invoice_id, store)\n" +
            " (select\n" +
            "  items.id,\n" +
            "  items.amount,\n" +
            "  items.amountUnit,\n" +
            "  items.amountUnit priceUnit,\n" +
            "  items.num,\n" +
            "  items.product,\n" +
            "  items.writeoffDocument_id invoice_id,\n" +
            "  sd.defaultStore store\n" +
            "  from SessionWriteoffDocumentItem items\n" +
            "   inner join\n" +
            "   SalesDocument sd\n" +
            "   on items.writeoffDocument_id = sd.id)";

    /**
     * The exists filter limits the copy to items of documents that became WriteoffDocument rows.
     */
    private static final String GENERATE_WRITEOFF_DOCUMENT_ITEMS_QUERY =
        "insert into WriteoffDocumentItem\n" +
            " (id, amount, amountUnit, num, product, writeoffdocument_id)\n" +
            " (select\n" +
            "  items.id,\n" +
            "  items.amount,\n" +
            "  items.amountUnit,\n" +
            "  items.num,\n" +
            "  items.product,\n" +
            "  items.writeoffDocument_id\n" +
            "  from SessionWriteoffDocumentItem items\n" +
            "   where exists\n" +
            "    (select 1 from WriteoffDocument wd where items.writeoffDocument_id = wd.id)\n" +
            " )";
    /**
     * getAccountId reads this once and caches the result in accountsXml.
     */
    private static final String SELECT_CAFE_SETUP_QUERY = "select xml from entity where type = 'CafeSetup'";
    /**
     * Adds up the matching sale events per item: same product, same session, excluding writeoff
     * payments, removals and deletions. Example: event totals sum 300, amount 3, discountsum 270
     * give price 100; an item amount of 2 gives sum 200 and discountSum (300-270)/3*2 = 20. The
     * having clause skips zero total amounts, so there is no division by zero; those items keep
     * nulls.
     */
    private static final String UPDATE_SALES_DOCUMENT_ITEMS_SUMS_QUERY =
        "update it\n" +
            " set \n" +
            " sum = temp.sum/temp.amount*it.amount,\n" +
            " price = temp.sum/temp.amount,\n" +
            " discountSum = (temp.sum-temp.discountsum)/temp.amount*it.amount\n" +
            " from SalesDocumentItem it\n" +
            " inner join\n" +
            "  (\n" +
            "   select woffItems.id id, sum(ev.dishsum) sum, sum(ev.dishamount) amount,\n" +
            "    sum(ev.dishdiscountsum) discountsum\n" +
            "   from\n" +
            "    SessionWriteoffDocumentItem woffItems\n" +
            "   inner join\n" +
            "    SessionWriteoffDocument doc\n" +
            "     on woffItems.writeoffDocument_id = doc.id\n" +
            "   inner join\n" +
            "    ItemSaleEvent ev\n" +
            "     on ev.dishinfo = woffItems.product\n" +
            "     and ev.session_id = doc.session_id\n" +
            "     and ev.writeoffPaymentType is null\n" +
            "     and ev.removalType is null\n" +
            "     and ev.deletedWithWriteoff is null\n" +
            "     and ev.deletionMethodId is null\n" +
            "   group by woffItems.id\n" +
            "   having sum(ev.dishamount) <> 0\n" +
            "  ) temp\n" +
            "  on temp.id = it.id";

    /**
     * Zeroes whatever the sums query left null, so the transaction queries always get numbers.
     */
    private static final String UPDATE_NULL_SUMS_IN_SALE_DOCUMENT_ITEMS_QUERY =
        "update SalesDocumentItem\n" +
            " set\n" +
            "  sum = isnull(sum, 0),\n" +
            "  price = isnull(price, 0),\n" +
            "  discountSum = isnull(discountSum, 0)\n" +
            " where sum is null or price is null or discountSum is null";

    /**
     * One SALREV transaction per sales item, from the revenues account (first parameter) to the
     * revenue incoming account (second). Its sum is sum minus discount: 200 - 20 = 180 in the sums
     * example. to_counteragent is always null here, because the sales insert sets supplier to
     * null.
     */
    private static final String GENERATE_SALES_TRANSACTIONS_QUERY =
        "insert into AccountingTransaction\n" +
            " (id, dtype, documentid, documentItemId, date, type, from_account, from_amount, from_product, from_counteragent,\n" +
            " to_account, to_amount, to_product, to_counteragent, sum, num, revision)\n" +
            "select\n" +
            " newid() id,\n" +
            " 'AT' dtype,\n" +
            " item.invoice_id documentid,\n" +
            " item.id documentItemId,\n" +
            " doc.dateIncoming date,\n" +
            " 'SALREV' type,\n" +
            " ? from_account,--revenueAccount\n" +
            " item.amount from_amount,\n" +
            " item.product from_product,\n" +
            " null from_counteragent,\n" +
            " ? to_account,--revenueIncoming\n" +
            " null to_amount,\n" +
            " null to_product,\n" +
            " doc.supplier to_counteragent,\n" +
            " isnull(item.sum, 0) - isnull(item.discountSum, 0) sum,\n" +
            " doc.documentNumber num,\n" +
            " (select max(revision) from DBVersion) revision\n" +
            "from SalesDocumentItem item\n" +
            " inner join\n" +
            "  SalesDocument doc\n" +
            "   on item.invoice_id = doc.id";

    /**
     * One DISC transaction per sales item that has a nonzero discount, from the revenues account
     * to the discounts account. In the sums example its sum is 20, so SALREV plus DISC equals the
     * item sum of 200.
     */
    private static final String GENERATE_DISCOUNTS_TRANSACTIONS_QUERY =
        "insert into AccountingTransaction\n" +
            " (id, dtype, documentid, documentItemId, date, type, from_account, from_amount, from_product, from_counteragent,\n" +
            " to_account, to_amount, to_product, to_counteragent, sum, num, revision)\n" +
            "select\n" +
            " newid() id,\n" +
            " 'AT' dtype,\n" +
            " item.invoice_id documentid,\n" +
            " item.id documentItemId,\n" +
            " doc.dateIncoming date,\n" +
            " 'DISC' type,\n" +
            " ? from_account,--revenueAccount\n" +
            " item.amount from_amount,\n" +
            " item.product from_product,\n" +
            " null from_counteragent,\n" +
            " ? to_account,--discountsAccount\n" +
            " item.amount to_amount,\n" +
            " item.product to_product,\n" +
            " doc.supplier to_counteragent,\n" +
            " item.discountSum sum,\n" +
            " doc.documentNumber num,\n" +
            " (select max(revision) from DBVersion) revision\n" +
            "from SalesDocumentItem item\n" +
            " inner join\n" +
            "  SalesDocument doc\n" +
            "   on item.invoice_id = doc.id\n" +
            " where isnull(item.discountSum, 0) <> 0";

    /**
     * Moves order payment transactions of the listed dtypes from the revenues account to the
     * revenue incoming account. The SALREV and DISC rows have dtype 'AT', so this update leaves
     * them alone.
     */
    private static final String UPDATE_ORDER_PAYMENT_TRANSACTIONS_QUERY =
        "update AccountingTransaction\n" +
            " set from_account = ?--revenueIncomingAccount\n" +
            " where from_account = ?--revenuesAccount\n" +
            "  and dtype in ('CshOT', 'CarOT', 'CreOT', 'OPCT')";

    /**
     * Created at the start of beforeLoadEntites. Its id is bound into several SQL steps, and
     * afterLoadEntites stores it in the cafe setup. It stays null when the migration returns
     * early.
     */
    private Account revenueIncomingAccount;
    /**
     * Loaded on the first getAccountId call and then reused, though it is parsed again on every
     * call.
     */
    private String accountsXml;

    /**
     * Every step reads SessionWriteoffDocument, so once dropRedundantTables succeeds, later runs
     * return at the table check.
     */
    @Override
    public void beforeLoadEntites() throws Exception {
        // Если нет таблицы старых двинек, то апгрейд уже выполнен
        if (!DBUtil.tableExists(HibernateSession.getJDBCConnection(), "SessionWriteoffDocument"))
            return;

        // Must come before the SQL steps, because its id is bound in generateSalesDocuments and
        // generateSalesDocumentsTransactions.
        revenueIncomingAccount = ChartOfAccounts.createRevenueIncomingAccount();
        // Operational days must exist before updateCloseSessionEvents can match events to them by
        // date.
        initOperationalDays();
        updateCloseSessionEvents();
        // The costOfGoodsSold id decides which old documents become sales documents (equal) and
        // which become writeoff documents (different).
        Guid accountId = getAccountId("costOfGoodsSold");
        generateSalesDocuments(accountId);
        generateWriteoffDocuments(accountId);
        // Runs after both document inserts, because the item copies join on the new document
        // tables.
        generateItems();
        generateSalesDocumentsTransactions();
        // Runs last, because every earlier step reads the old tables.
        dropRedundantTables();
    }

    /**
     * A failed drop is only logged and the upgrade still completes. If SessionWriteoffDocument
     * remains, the next beforeLoadEntites will not return early.
     */
    private void dropRedundantTables() {
        try {
            DBUtil.execute(HibernateSession.getJDBCConnection(), "DROP TABLE SessionWriteoffDocument");
            DBUtil.execute(HibernateSession.getJDBCConnection(), "DROP TABLE SessionWriteoffDocumentItem");
        } catch (Exception e) {
            log().error.format(e, "Couldn't drop tables");
        }
    }

    /**
     * The order matters: event links are filled first, transactions copy the operational day from
     * those events, and document ids are corrected before item ids are matched against them.
     */
    private void updateCloseSessionEvents() {
        DBUtil.execute(HibernateSession.getJDBCConnection(), UPDATE_CLOSE_SESSION_EVENTS_QUERY);
        // The operational day copy is skipped when AccountingTransaction has no
        // session_operationalDayId column.
        if (DBUtil.columnExists(HibernateSession.getJDBCConnection(), "AccountingTransaction", "session_operationalDayId"))
            DBUtil.execute(HibernateSession.getJDBCConnection(), UPDATE_ACCOUNTING_TRANSACTION_OP_DAY_ID_QUERY);
        DBUtil.execute(HibernateSession.getJDBCConnection(), FIX_DOCUMENT_ID_IN_TRANSACTIONS_QUERY);
        DBUtil.execute(HibernateSession.getJDBCConnection(), UPDATE_TRANSACTION_DOCUMENT_ITEM_ID_QUERY);
    }

    /**
     * The three statements run one after another on the same connection; each is closed before the
     * next is prepared.
     */
    private void generateSalesDocumentsTransactions() throws SQLException {
        Guid discountsAccountId = getAccountId("discountsAccount");
        Guid revenuesAccountId = getAccountId("revenuesAccount");
        PreparedStatement st = HibernateSession.getJDBCConnection().prepareStatement(GENERATE_SALES_TRANSACTIONS_QUERY);
        st.setBytes(1, Guid.toByteArray(revenuesAccountId));
        st.setBytes(2, Guid.toByteArray(revenueIncomingAccount.getId()));
        st.execute();
        st.close();
        st = HibernateSession.getJDBCConnection().prepareStatement(GENERATE_DISCOUNTS_TRANSACTIONS_QUERY);
        st.setBytes(1, Guid.toByteArray(revenuesAccountId));
        st.setBytes(2, Guid.toByteArray(discountsAccountId));
        st.execute();
        st.close();
        st = HibernateSession.getJDBCConnection().prepareStatement(UPDATE_ORDER_PAYMENT_TRANSACTIONS_QUERY);
        st.setBytes(1, Guid.toByteArray(revenueIncomingAccount.getId()));
        st.setBytes(2, Guid.toByteArray(revenuesAccountId));
        st.execute();
        st.close();
    }

    /**
     * Sums are computed only after the items exist, and null sums are zeroed only after that, so
     * items without matching sale events end with 0.
     */
    private void generateItems() {
        DBUtil.execute(HibernateSession.getJDBCConnection(), GENERATE_SALES_DOCUMENT_ITEMS_QUERY);
        DBUtil.execute(HibernateSession.getJDBCConnection(), GENERATE_WRITEOFF_DOCUMENT_ITEMS_QUERY);
        DBUtil.execute(HibernateSession.getJDBCConnection(), UPDATE_SALES_DOCUMENT_ITEMS_SUMS_QUERY);
        DBUtil.execute(HibernateSession.getJDBCConnection(), UPDATE_NULL_SUMS_IN_SALE_DOCUMENT_ITEMS_QUERY);
    }

    /**
     * Only the fifth parameter uses accountId; the first looks costOfGoodsSold up again, which
     * gives the same value.
     */
    private void generateSalesDocuments(Guid accountId) throws SQLException {
        PreparedStatement st = HibernateSession.getJDBCConnection().prepareStatement(GENERATE_SALES_DOCUMENTS_QUERY);
        st.setBytes(1, Guid.toByteArray(getAccountId("costOfGoodsSold")));
        st.setBytes(2, Guid.toByteArray(getAccountId("discountsAccount")));
        st.setBytes(3, Guid.toByteArray(getAccountId("revenuesAccount")));
        st.setBytes(4, Guid.toByteArray(revenueIncomingAccount.getId()));
        st.setBytes(5, Guid.toByteArray(accountId));
        st.execute();
        st.close();
        st = HibernateSession.getJDBCConnection().prepareStatement(UPDATE_SALES_DOCUMENTS_QUERY);
        // 4 - статус закрытого операционного дня
        st.setInt(1, 4);
        st.execute();
        st.close();
        st = HibernateSession.getJDBCConnection().prepareStatement(UPDATE_ITEM_SALE_EVENTS_QUERY);
        st.setInt(1, 4);
        st.execute();
        st.close();
    }

    private void generateWriteoffDocuments(Guid accountId) throws SQLException {
        PreparedStatement st = HibernateSession.getJDBCConnection().prepareStatement(GENERATE_WRITEOFF_DOCUMENTS_QUERY);
        st.setBytes(1, Guid.toByteArray(accountId));
        st.execute();
        st.close();
    }

    /**
     * Reads the /r/chartOfAccounts/<name> node of the cached CafeSetup xml. It throws
     * RestoException when there is no CafeSetup row or when the node is missing or blank, so it
     * never returns null.
     */
    private Guid getAccountId(String name) throws SQLException {
        if(accountsXml == null) {
            PreparedStatement st = HibernateSession.getJDBCConnection().prepareStatement(SELECT_CAFE_SETUP_QUERY);
            try {
                ResultSet result = st.executeQuery();
                try {
                    if (result.next()) {
                        accountsXml = result.getString("xml");
                    } else {
                        throw RestoException.format("Cannot find CafeSetup");
                    }
                } finally {
                    result.close();
                }
            } finally {
                st.close();
            }
        }
        Guid id = null;
        Document document = XmlUtil.parseXml(accountsXml);
        Node node = document.selectSingleNode("/r/chartOfAccounts/" + name);
        if (node != null && node.getText() != null && !node.getText().trim().isEmpty())
            id = Guid.parseUUID(node.getText());
        if(id == null){
            throw RestoException.format("Cannot find [%s] account", name);
        }
        return id;
    }

    /**
     * Создает закрытые операционные дни для смен, открытых раньше первого существующего операционного дня.
     */
    private void initOperationalDays() throws SQLException {
        // AtomicReference holders let the query lambdas hand back values, since locals captured by
        // a lambda must be effectively final.
        AtomicReference<Date> minSessionDate = new AtomicReference<>();
        // The earliest session date is moved back to the latest 08:00 boundary before it, so the
        // loop compares boundary against boundary.
        new QueryBuilder("select min(operDay) minDate from UserActionEvent where dtype = 'CSE'").executeQuery(HibernateSession.getJDBCConnection(), result -> {
            if (result.next() && result.getTimestamp("minDate") != null)
                minSessionDate.set(getPreviousNormalizedDate(new Date(result.getTimestamp("minDate").getTime())));
        });
        // With no close-session events there is nothing to cover, so no days are created.
        if (minSessionDate.get() == null)
            return;

        AtomicReference<Date> minODDate = new AtomicReference<>();
        new QueryBuilder("select min(openDate) minOpenDate from OperationalDay").executeQuery(HibernateSession.getJDBCConnection(), result -> {
            if (result.next() && result.getTimestamp("minOpenDate") != null)
                minODDate.set(new Date(result.getTimestamp("minOpenDate").getTime()));
        });
        // With no operational days there is no earliest day to fill in before, so no days are created.
        if (minODDate.get() == null)
            return;
        // The current schema revision is written into every created day.
        int revision = new QueryBuilder("SELECT revision FROM DBVersion").uniqueResult(HibernateSession.getJDBCConnection(), 0);

        // Walks back one day at a time from the 08:00 boundary before the earliest existing day.
        // Example: earliest day opens at day 10 09:00 and the earliest session normalizes to day 7
        // 08:00. Days closing at day 10, 9, 8 and 7 at 08:00 are created, each opening 24 hours
        // earlier, and the loop stops at day 6.
        Date closedDate = getPreviousNormalizedDate(minODDate.get());
        Date openDate = getPreviousNormalizedDate(closedDate);
        while (closedDate.compareTo(minSessionDate.get()) >= 0) {
            createNewOperationalDay(openDate, closedDate, revision);
            closedDate = getPreviousNormalizedDate(closedDate);
            openDate = getPreviousNormalizedDate(closedDate);
        }
        // Covers the case where the loop created nothing: the earliest session boundary is after
        // the boundary before the earliest day but not after the earliest day itself.
        if (minODDate.get().compareTo(minSessionDate.get()) >= 0
            && getPreviousNormalizedDate(minODDate.get()).compareTo(minSessionDate.get()) < 0) {
            createNewOperationalDay(getPreviousNormalizedDate(minODDate.get()), minODDate.get(), revision);
        }
    }

    /**
     * Returns the latest 08:00 strictly before date, in the default time zone. Example: 14:30
     * gives 08:00 the same day; exactly 08:00 or 07:00 gives 08:00 the previous day.
     */
    private Date getPreviousNormalizedDate(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        if(calendar.getTime().compareTo(date) >= 0) {
            calendar.add(Calendar.DATE, -1);
        }
        return calendar.getTime();
    }

    /**
     * Each back-filled day is inserted closed (status 4) with number 0. dateInfo comes from
     * openDate, and endDate is closeDate.
     */
    private static void createNewOperationalDay(Date openDate, Date closeDate, int revision) throws SQLException {
        Guid id = Guid.next();
        int number = 0;
        int status = 4;
        DateInfo dateInfo = DateInfo.of(openDate);
        int dateInfoDay = dateInfo.getDay();
        int dateInfoMonth = dateInfo.getMonth();
        int dateInfoYear = dateInfo.getYear();
        // Only the time of closeDate is used. Example: open at 08:00 with close time 08:00 is not
        // "before", so the planned end is the same day at 08:00.
        Date date = generatePlannedEndDate(DateUtils.toLocalDateTime(openDate), DateUtils.toLocalTime(closeDate));
        PreparedStatement st = HibernateSession.getJDBCConnection().prepareStatement(INSERT_OPERATIONAL_DAYS_QUERY);
        st.setBytes(1, Guid.toByteArray(id));
        st.setInt(2, revision);
        st.setTimestamp(3, new Timestamp(date.getTime()));
        st.setInt(4, dateInfoDay);
        st.setInt(5, dateInfoMonth);
        st.setInt(6, dateInfoYear);
        st.setTimestamp(7, new Timestamp(closeDate.getTime()));
        st.setInt(8, number);
        st.setTimestamp(9, new Timestamp(openDate.getTime()));
        st.setInt(10, status);
        st.execute();
        st.close();
    }

    /**
     * Формирует плановую дату окончания опер. дня
     * на основании открытия опер. дня и времени окончания
     * (нужно только время)
     */
    private static Date generatePlannedEndDate(@NotNull LocalDateTime openDate, @NotNull LocalTime endTime) {
        // Example: open at 22:00 with end time 06:00 gives the next day at 06:00; end time 23:00
        // stays on the same day.
        LocalDateTime result = openDate;
        if (endTime.isBefore(openDate.toLocalTime()))
            result = result.plusDays(1L);
        return DateUtils.toDate(result.toLocalDate(), endTime);
    }

    /**
     * Does nothing if the accounts already have a revenue incoming account. Otherwise updating()
     * and update() bracket the change, and the field is set by reflection under the name
     * "revenueIncoming".
     */
    @Override
    public void afterLoadEntites() {
        if(CafeSetup.getCafe().getAccounts().getRevenueIncoming() != null)
            return;
        CafeSetup.getCafe().updating();
        ReflectionUtil.setFieldByReflection(CafeSetup.getCafe().getAccounts(), "revenueIncoming", revenueIncomingAccount);
        CafeSetup.getCafe().update();
    }

    @NotNull
    @Override
    public String getId() {
        // The fixed id under which this upgrade is identified.
        return "SalesDocumentCreationUpgrade";
    }
}
