/*
 * The OLAP fields of spring/olap.xml that read what the sales and the transactions hold beyond the fields the server
 * names, over generated sales whose values the tests set in the database: the guests, the orders of an average
 * cheque, the VAT invoices, the cash register, the dish tags, a local tax and the date parts of the sales; the
 * groupings of a custom category list; the side, correspondent, counteragent type, product tags, store, cash flow
 * category, date parts and share of the total of the transactions.
 */
package resto.back.reports.olap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.CashFlowType;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.store.CustomCategoryList;
import resto.back.store.CustomCategoryValue;
import resto.back.store.IncomingInvoice;
import resto.back.store.Product;
import resto.back.store.ProductTag;
import resto.back.store.ProductTagGroup;
import resto.back.store.Store;
import resto.back.store.StoreRpc;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.utils.time.LocalizableMonth;
import resto.utils.time.WeekDays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.read;
import static resto.back.reports.ServerCalls.write;

/**
 * Generates sales on a day of their own, rewrites their stored columns through direct SQL, then
 * builds OLAP reports through the server's "olapReport" RPC and compares the grouped aggregates
 * with sums computed here from the same rows. Both sides are brought to one shape by the amounts
 * helpers: a map from the list of grouping values to a summed BigDecimal with trailing zeros
 * stripped. Each test must finish its database changes before building a report, and the
 * transactions test waits for the accounting transactions to be written and flushed before it
 * reads and updates them. The dateParts helper derives, per row, the values expected under the
 * date-part fields that datePartFields names.
 */
class OlapReportFieldsTest {

    /**
     * Suffixes appended to a date field by datePartFields; their order must match the order of the
     * values dateParts returns, because the two lists are compared position by position as
     * grouping keys.
     */
    private static final String DATE_PARTS = "DayOfWeek,Month,Quarter,WeekInMonth,WeekInYear";

    /**
     * Over a day of generated sales: the first order is deleted and has a VAT invoice, the second has one in force,
     * the orders have 2, 3, ... guests, the sessions' cash registers serial numbers, a dish a tag and a sale a
     * local tax.
     */
    @Test
    void salesOfGeneratedOrders() {
        // Ten days ago, 4 sales a day with 2 dishes a cheque; the other sales test uses 13 days
        // ago, so neither sees the other's sales.
        final LocalDate day = generatedDay(10, 4, 2);
        // The range runs from midnight of the day to midnight of the next, both in the system
        // zone.
        final Map<String, FilterCriteria<?>> filters = OlapReports.getDateFilters(OlapReports.SALES, date(day), date(day.plusDays(1)));
        // Columns: 0 id, 1 order, 2 dish, 3 amount, 4 opening time, 5 session; amounts(sales, key)
        // sums column 3.
        final List<Object[]> sales = BackRpc.rows("select id, orderid, dishinfo, dishamount, opentime, session_id from itemsaleevent"
                + " where opentime >= ? and opentime < ? order by id", day, day.plusDays(1));
        // Column 2, the order's divisions, is the divisor of its guests below; distinct keeps one
        // row per payment event although several sales join it.
        final List<Object[]> orders = BackRpc.rows("select distinct o.id, o.\"order\", o.divisions from orderpaymentevent o join"
                + " itemsaleevent i on i.orderid = o.\"order\" and i.date = o.date where i.opentime >= ? and i.opentime < ?"
                + " order by o.id", day, day.plusDays(1));
        // Two orders are needed: the first is storned and carries the deleted invoice, the second
        // carries the one in force.
        assertTrue(orders.size() > 1, orders.toString());
        BigDecimal guests = BigDecimal.ZERO;
        // Order i gets 2 + i guests; the expected total leaves out order 0, which is storned
        // below, and divides each count by the order's divisions to six places, e.g. 3 guests over
        // 2 divisions add 1.500000.
        for (int i = 0; i < orders.size(); i++) {
            BackRpc.update("update orderpaymentevent set numguests = ? where id = ?", 2 + i, orders.get(i)[0]);
            if (i > 0) {
                guests = guests.add(BigDecimal.valueOf(2 + i).divide(BigDecimal.valueOf((Integer) orders.get(i)[2]), 6, RoundingMode.HALF_UP));
            }
        }
        // With the first order storned the average-cheque count expected below is orders.size() -
        // 1.
        BackRpc.update("update orderpaymentevent set storned = true where id = ?", orders.get(0)[0]);
        // Guid suffixes make the numbers unique, so the report can match them only to these
        // orders.
        final String number = "VI" + Guid.next();
        final String deleted = "VD" + Guid.next();
        vatInvoice(number, orders.get(1)[0]);
        vatInvoice(deleted, orders.get(0)[0]);
        // Distinct keeps the order of first appearance, so a session's index, and with it its "SN"
        // serial, is the same here and in the expected keys below.
        final List<Object> sessions = sales.stream().map(sale -> sale[5]).distinct().collect(Collectors.toList());
        for (int i = 0; i < sessions.size(); i++) {
            BackRpc.update("update useractionevent set cashregserial = ? where dtype = 'CSE' and session_id = ?", "SN" + i, sessions.get(i));
        }
        // Only the first sale's dish is tagged; the tag's name is the value looked for in the Tags
        // grouping.
        final String tag = tag(Guid.fromUUID((UUID) sales.get(0)[2]));
        // Only the first sale gets a local tax, so the day's LocalTax1.Sum must come to exactly
        // 7.5.
        BackRpc.update("update itemsaleevent set localtaxinfo1_sum = 7.5 where id = ?", sales.get(0)[0]);

        // No row groupings give a single summary row, taken with get(0).
        final Map<String, Object> totals = report(OlapReports.SALES, List.of(), List.of("NumGuests", "UniqOrderId.AvgChequeCount",
                "LocalTax1.Sum"), filters).get(0);
        // The report value is rounded to the same six places as the expected sum, and compareTo
        // ignores the remaining scale.
        assertEquals(0, guests.compareTo(((BigDecimal) totals.get("NumGuests")).setScale(6, RoundingMode.HALF_UP)), totals.toString());
        assertEquals(orders.size() - 1, ((BigDecimal) totals.get("UniqOrderId.AvgChequeCount")).intValue(), totals.toString());
        assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) totals.get("LocalTax1.Sum")), totals.toString());

        // A sale is keyed by its order's invoice numbers, "" where the order has none; the report
        // side maps its nulls to "" as well.
        assertEquals(amounts(sales, sale -> List.of(sale[1].equals(orders.get(1)[1]) ? number : "",
                sale[1].equals(orders.get(0)[1]) ? deleted : "")), amounts(OlapReports.SALES, List.of(
                "UniqOrderId.VatInvoiceNumbers", "UniqOrderId.DeletedVatInvoiceNumbers"), "DishAmountInt", filters));
        assertEquals(amounts(sales, sale -> List.of("SN" + sessions.indexOf(sale[5]))),
                amounts(OlapReports.SALES, List.of("SessionID.SerialNumber"), "DishAmountInt", filters));
        // The report is cut down to the keys holding the new tag, because other dishes may show
        // other tags.
        assertEquals(amounts(sales.stream().filter(sale -> sale[2].equals(sales.get(0)[2])).collect(Collectors.toList()), sale -> List.of(tag)),
                filter(amounts(OlapReports.SALES, List.of("DishName.Tags"), "DishAmountInt", filters), tag));

        // the date parts of the sales' opening, and a filter by the day of the week
        final List<String> parts = datePartFields("OpenDate");
        // Every sale is keyed by the five date parts of its opening time, in DATE_PARTS order.
        assertEquals(amounts(sales, sale -> dateParts((Date) sale[4])), amounts(OlapReports.SALES, parts, "DishAmountInt", filters));
        // Index 0 of the date parts is the day of the week.
        final Object weekDay = dateParts((Date) sales.get(0)[4]).get(0);
        // A copy, so the day-of-week filter does not change the base filters.
        final Map<String, FilterCriteria<?>> byWeekDay = new HashMap<>(filters);
        byWeekDay.put("OpenDate.DayOfWeek", new FilterIncludeValuesCriteria<>(weekDay));
        assertEquals(amounts(sales.stream().filter(sale -> weekDay.equals(dateParts((Date) sale[4]).get(0))).collect(Collectors.toList()),
                sale -> List.of(weekDay)), amounts(OlapReports.SALES, List.of("OpenDate.DayOfWeek"), "DishAmountInt", byWeekDay));
        // No day of the week is named "-", so the filter leaves the report with no rows.
        byWeekDay.put("OpenDate.DayOfWeek", new FilterIncludeValuesCriteria<>("-"));
        assertTrue(report(OlapReports.SALES, List.of("OpenDate.DayOfWeek"), List.of("DishAmountInt"), byWeekDay).isEmpty());
    }

    /** A custom category list of two values, one given to a sold dish: the dish's sales group and filter by it. */
    @Test
    void customCategoryListGroupsAndFiltersTheDishes() {
        // Thirteen days ago, 3 sales a day with 2 dishes a cheque.
        final LocalDate day = generatedDay(13, 3, 2);
        final Map<String, FilterCriteria<?>> filters = OlapReports.getDateFilters(OlapReports.SALES, date(day), date(day.plusDays(1)));
        final List<Object[]> sales = BackRpc.rows("select id, orderid, dishinfo, dishamount from itemsaleevent"
                + " where opentime >= ? and opentime < ? order by id", day, day.plusDays(1));
        // The dish of the first sale is the one given the category value.
        final Object dish = sales.get(0)[2];
        // The list, both values and the product change are saved in one write call that returns
        // the new list.
        final CustomCategoryList list = write(() -> {
            final CustomCategoryList made = new CustomCategoryList("List " + Guid.next());
            made.save();
            final CustomCategoryValue first = new CustomCategoryValue(made, "First");
            first.save();
            new CustomCategoryValue(made, "Second").save();
            // The product is loaded by the dish's id, marked updating, given the value for this
            // list and updated.
            final Product product = RestoServiceLocator.get(EntityManager.class).get(Product.class, Guid.fromUUID((UUID) dish));
            product.updating();
            product.setCustomCategoryValue(made, first);
            product.update();
            return made;
        });
        // A custom category list is addressed as a field of the dish by the list's id.
        final String field = "DishName." + list.getId();
        // Sales of other dishes have no value in the list; amounts maps that null to "".
        assertEquals(amounts(sales, sale -> List.of(dish.equals(sale[2]) ? "First" : "")),
                amounts(OlapReports.SALES, List.of(field), "DishAmountInt", filters));
        // The filter is added to the same map, so from here the report holds only the first dish's
        // sales.
        filters.put(field, new FilterIncludeValuesCriteria<>("First"));
        assertEquals(amounts(sales.stream().filter(sale -> dish.equals(sale[2])).collect(Collectors.toList()), sale -> List.of("First")),
                amounts(OlapReports.SALES, List.of(field), "DishAmountInt", filters));
    }

    /**
     * The transactions of two incoming invoices of three days ago (a tagged goods and another) by account (its side,
     * correspondent and counteragent type), by product tag, store, cash flow category and date parts, and the share
     * of each account in their total.
     */
    @Test
    void transactionsOfIncomingInvoices() {
        // Noon three days ago in the system zone, well inside the one-day filter range set below.
        BackRpc.fixture();
        final Store store = StoreRpc.someStore();
        final Product tagged = StoreRpc.newGoods("olap-tagged");
        final String tag = tag(tagged.getId());
        final Date date = Date.from(LocalDate.now().minusDays(3).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
        // Two goods, only the first tagged, so the Tags grouping separates their transactions.
        for (Product product : List.of(tagged, StoreRpc.newGoods("olap-untagged"))) {
            final IncomingInvoice invoice = DocumentServiceTest.newInvoice(product, store, "5", "10");
            invoice.setDateIncoming(date);
            // The invoice is saved as processed, and the test expects the check result to be
            // valid.
            assertTrue(DocumentServiceTest.save(invoice, DocumentStatus.PROCESSED).isValid());
        }
        // The same day as the invoices' date, used for the report filter and the SQL range.
        final LocalDate day = LocalDate.now().minusDays(3);
        final Map<String, FilterCriteria<?>> filters = new HashMap<>();
        filters.put("DateTime.DateTyped", new FilterDateRangeCriteria(date(day), date(day.plusDays(1))));
        filters.put("TransactionType", new FilterIncludeValuesCriteria<>(TransactionType.INVOICE));
        // Waits until the tagged product's invoice transactions exist, then until pending writes
        // are flushed, before reading them.
        assertTrue(BackRpc.awaitCount("select count(*) from accountingtransaction where type = 'INVOIC' and to_product = ?",
                tagged.getId().toUUID()) > 0);
        BackRpc.awaitFlush();
        // Columns: 0 id, 1 sum, 2 from account, 3 to account, 4 product, 5 date; the amounts calls
        // below sum column 1.
        final List<Object[]> invoiced = BackRpc.rows("select id, sum, from_account, to_account, to_product, date from accountingtransaction"
                + " where type = 'INVOIC' and date >= ? and date < ? order by id", day, day.plusDays(1));
        // A child category under a new operational root, so the hierarchy path has three parts.
        final CashFlowCategory category = write(() -> {
            final CashFlowCategory root = new CashFlowCategory("R" + Guid.next(), "Root " + Guid.next(), null, CashFlowType.OPERATIONAL);
            root.save();
            final CashFlowCategory child = new CashFlowCategory("C" + Guid.next(), "Child " + Guid.next(), root, CashFlowType.OPERATIONAL);
            child.save();
            return child;
        });
        // The flush must come before the direct update, or a later write could reset the category.
        BackRpc.awaitFlush();
        // Only the first invoiced transaction gets the category, and only it is expected under the
        // path below.
        BackRpc.update("update accountingtransaction set cashflowcategory = ? where id = ?", category.getId().toUUID(), invoiced.get(0)[0]);

        // every transaction came from one account to the other: the from part debit, the to part credit
        final Map<List<Object>, BigDecimal> expected = new HashMap<>();
        // Each transaction adds its sum twice: a DEBIT key for the from account with the to
        // account as correspondent, and a CREDIT key the other way round; keys seen twice add
        // their sums.
        for (Object[] transaction : invoiced) {
            final Account from = account(transaction[2]);
            final Account to = account(transaction[3]);
            // String.valueOf turns a null counteragent type into "null" on both sides, so such
            // keys still match.
            expected.merge(List.of(from.getName(), "DEBIT", to.getName(), String.valueOf(from.getType().getCounteragentType())),
                    (BigDecimal) transaction[1], BigDecimal::add);
            expected.merge(List.of(to.getName(), "CREDIT", from.getName(), String.valueOf(to.getType().getCounteragentType())),
                    (BigDecimal) transaction[1], BigDecimal::add);
        }
        final List<Map<String, Object>> byAccount = report(OlapReports.TRANSACTIONS, List.of("Account.Name", "Account.Side",
                "CorrespondentAccount.Name", "Account.CounteragentType"), List.of("Sum.Incoming", "Sum.Outgoing"), filters);
        final Map<List<Object>, BigDecimal> moved = new HashMap<>();
        // A report row shows what came in or what went out; the nonzero incoming sum is taken,
        // else the outgoing one, e.g. incoming 0 and outgoing 50 records 50.
        for (Map<String, Object> row : byAccount) {
            final BigDecimal came = (BigDecimal) row.get("Sum.Incoming");
            final BigDecimal went = (BigDecimal) row.get("Sum.Outgoing");
            moved.put(List.of(row.get("Account.Name"), String.valueOf(row.get("Account.Side")), row.get("CorrespondentAccount.Name"),
                    String.valueOf(row.get("Account.CounteragentType"))), came != null && came.signum() != 0 ? came : went);
        }
        // Both maps are normalized so scale differences such as 50.00 and 50 do not break
        // equality.
        assertEquals(normalized(expected), normalized(moved));

        // each account's share of what came to the accounts
        final List<Map<String, Object>> shares = report(OlapReports.TRANSACTIONS, List.of("Account.Name"), List.of("Sum.Incoming",
                "Sum.PartOfSummary"), filters);
        // The sum of what came in over all account rows, the base of each share.
        final BigDecimal total = shares.stream().map(row -> (BigDecimal) row.get("Sum.Incoming")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Each share is expected to four places, e.g. 50 of 200 gives 0.2500; compareTo ignores
        // differing scale.
        for (Map<String, Object> row : shares) {
            assertEquals(0, ((BigDecimal) row.get("Sum.Incoming")).divide(total, 4, RoundingMode.HALF_UP)
                    .compareTo((BigDecimal) row.get("Sum.PartOfSummary")), row.toString());
        }

        // the store, the tagged product, the category and the date parts of the transactions
        assertEquals(amounts(invoiced, 1, transaction -> List.of(store(transaction))),
                amounts(OlapReports.TRANSACTIONS, List.of("Store"), "Sum.Incoming", filters));
        // Only the tagged product's transactions are expected under the tag, and the report is cut
        // down to keys holding it.
        assertEquals(amounts(invoiced.stream().filter(transaction -> tagged.getId().toUUID().equals(transaction[4])).collect(Collectors.toList()), 1,
                transaction -> List.of(tag)), filter(amounts(OlapReports.TRANSACTIONS, List.of("Product.Tags"), "Sum.Incoming", filters), tag));
        // The expected hierarchy is the localized type name, then the parent's and the child's
        // names, joined by "/".
        final String path = LocalizationUtil.getEnumName(CashFlowType.OPERATIONAL) + "/" + category.getParentCategory().getName()
                + "/" + category.getName();
        // The identity check picks out the one transaction updated above; all others have no
        // category and show "".
        assertEquals(amounts(invoiced, 1, transaction -> List.of(transaction == invoiced.get(0) ? path : "")),
                amounts(OlapReports.TRANSACTIONS, List.of("CashFlowCategory.Hierarchy"), "Sum.Incoming", filters));
        // The transactions are keyed by the five date parts of their date, as the sales were by
        // their opening time.
        assertEquals(amounts(invoiced, 1, transaction -> dateParts((Date) transaction[5])),
                amounts(OlapReports.TRANSACTIONS, datePartFields("DateTime"), "Sum.Incoming", filters));
    }

    /** Generates sales of the day of the count of days ago, a day the other tests generate none on; returns the day. */
    private static LocalDate generatedDay(int daysAgo, int salesPerDay, int dishesPerCheque) {
        // The fixture is set up first, then sales are generated for the one day, from and to being
        // the same.
        BackRpc.fixture();
        final LocalDate day = LocalDate.now().minusDays(daysAgo);
        BackRpc.generateSales(day, day, salesPerDay, dishesPerCheque, null);
        return day;
    }

    private static void vatInvoice(String number, Object orderEvent) {
        final UUID id = UUID.randomUUID();
        // The invoice row is inserted directly with revision 0, the current time and random
        // customer and department ids, then linked to the payment event.
        BackRpc.update("insert into vatinvoice (id, revision, dateincoming, documentnumber, customerid, department)"
                + " values (?, 0, ?, ?, ?, ?)", id, new Timestamp(System.currentTimeMillis()), number, UUID.randomUUID(), UUID.randomUUID());
        BackRpc.update("update orderpaymentevent set vatinvoiceid = ? where id = ?", id, orderEvent);
    }

    /** Gives the product a new tag; returns the tag's name. */
    private static String tag(Guid productId) {
        // A new group and tag with unique names are saved in one write call; the product's tags
        // become the set of that one tag.
        return write(() -> {
            final ProductTagGroup group = new ProductTagGroup(Guid.next(), "Tags " + Guid.next(), true);
            group.save();
            final ProductTag tag = new ProductTag(Guid.next(), "Tag " + Guid.next(), group);
            tag.save();
            final Product product = RestoServiceLocator.get(EntityManager.class).get(Product.class, productId);
            product.updating();
            product.setProductTags(Set.of(tag));
            product.update();
            return tag.getName();
        });
    }

    private static Account account(Object id) {
        // Loads the account in a read call, converting the SQL UUID to a Guid.
        return read(() -> RestoServiceLocator.get(EntityManager.class).get(Account.class, Guid.fromUUID((UUID) id)));
    }

    /** The name of the store the write-off went from or came to. */
    private static String store(Object[] transaction) {
        final Account from = account(transaction[2]);
        // The from account's name when it is a Store, otherwise the to account's name, whether or
        // not that one is a Store.
        return (from instanceof Store ? from : account(transaction[3])).getName();
    }

    /**
     * E.g. "OpenDate" gives OpenDate.DayOfWeek, OpenDate.Month, OpenDate.Quarter,
     * OpenDate.WeekInMonth and OpenDate.WeekInYear.
     */
    private static List<String> datePartFields(String field) {
        final List<String> result = new ArrayList<>();
        for (String part : DATE_PARTS.split(",")) {
            result.add(field + "." + part);
        }
        return result;
    }

    /** The day of the week, month, quarter, week of the month and of the year of the moment. */
    private static List<Object> dateParts(Date moment) {
        // Calendar and the local date both use the system zone; Calendar also takes the default
        // locale's week rules for the week numbers.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(moment);
        final LocalDate day = new Timestamp(moment.getTime()).toLocalDateTime().toLocalDate();
        // Quarter is (month - 1) / 3 + 1, e.g. May gives (5 - 1) / 3 + 1 = 2; the week of the year
        // is padded to two digits, e.g. 7 becomes "07".
        return List.of(LocalizationUtil.getEnumDescription(WeekDays.getBy(day.getDayOfWeek())),
                LocalizationUtil.getEnumDescription(LocalizableMonth.getBy(moment)), String.valueOf((day.getMonthValue() - 1) / 3 + 1),
                String.valueOf(calendar.get(Calendar.WEEK_OF_MONTH)), String.format("%02d", calendar.get(Calendar.WEEK_OF_YEAR)));
    }

    private static List<Map<String, Object>> report(OlapReports type, List<String> rows, List<String> aggregates,
                                                    Map<String, FilterCriteria<?>> filters) {
        // Builds one report with the summary on and no column groupings, and returns its data
        // rows.
        return call(Report.class, "olapReport", "buildReport", OlapReportServiceTest.reportArgs(type, rows, aggregates, filters)).getData();
    }

    /** The aggregate of the report's rows by the values of the groupings (a null value as ""). */
    private static Map<List<Object>, BigDecimal> amounts(OlapReports type, List<String> groupings, String aggregate,
                                                         Map<String, FilterCriteria<?>> filters) {
        final Map<List<Object>, BigDecimal> result = new HashMap<>();
        // Rows whose grouping values match, after nulls become "", add their aggregates under one
        // key.
        for (Map<String, Object> row : report(type, groupings, List.of(aggregate), filters)) {
            result.merge(groupings.stream().map(field -> row.get(field) == null ? "" : row.get(field)).collect(Collectors.toList()),
                    (BigDecimal) row.get(aggregate), BigDecimal::add);
        }
        return normalized(result);
    }

    /** The amounts (fourth column) of the sales by their keys. */
    private static Map<List<Object>, BigDecimal> amounts(List<Object[]> sales, Function<Object[], List<Object>> key) {
        // Column 3 of the sales rows is the dish amount.
        return amounts(sales, 3, key);
    }

    private static Map<List<Object>, BigDecimal> amounts(List<Object[]> rows, int column, Function<Object[], List<Object>> key) {
        final Map<List<Object>, BigDecimal> result = new HashMap<>();
        for (Object[] row : rows) {
            // Rows with equal keys add up, e.g. two sales of 2 and 3 under one key give 5.
            result.merge(key.apply(row), (BigDecimal) row[column], BigDecimal::add);
        }
        return normalized(result);
    }

    private static Map<List<Object>, BigDecimal> normalized(Map<List<Object>, BigDecimal> values) {
        final Map<List<Object>, BigDecimal> result = new HashMap<>();
        // HashMap equality uses BigDecimal.equals, which compares scale, so 2.50 and 2.5 would
        // differ without stripping.
        values.forEach((key, value) -> result.put(key, value.stripTrailingZeros()));
        return result;
    }

    /** The entries of the key that holds the value. */
    private static Map<List<Object>, BigDecimal> filter(Map<List<Object>, BigDecimal> values, Object value) {
        // The keys are copied because removing from keySet() would also remove entries from the
        // map passed in.
        final Set<List<Object>> keys = new HashSet<>(values.keySet());
        keys.removeIf(key -> !key.contains(value));
        final Map<List<Object>, BigDecimal> result = new HashMap<>();
        keys.forEach(key -> result.put(key, values.get(key)));
        return result;
    }

    private static Date date(LocalDate day) {
        // Midnight of the day in the system zone, matching the zone used for the generated sales
        // and the SQL day ranges.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
